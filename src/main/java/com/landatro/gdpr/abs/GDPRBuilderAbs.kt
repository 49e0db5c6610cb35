/*
 * Launches GDPRActivity for a result, passing the ual after formatURL and the loader type as
 * intent extras. It then suspends on the given channel and returns the first string received.
 */
package com.landatro.gdpr.abs

import android.app.Activity
import android.content.Intent
import com.ma.abstractlibrary.AbstractBuilder
import com.ma.loader.Loader
import com.landatro.gdpr.tools.formatURL
import kotlinx.coroutines.channels.Channel

class GDPRBuilderAbs: AbstractBuilder() {
    companion object {
        const val extraUAL = "ual"
        const val extraLoader = "loader"
    }

    override suspend fun checkUser(activity: Activity, ual: String, loaderType: Loader.Type, channel: Channel<String>, sendEventCallback: (String) -> Unit): String {
        val intent = Intent(activity, GDPRActivity::class.java)
        intent.putExtra("UAL_INTENT_KEY", formatURL(ual))
        intent.putExtra("LOADER_TYPE_KEY", loaderType)
        // The request code 58008 equals the result code GDPRActivity sets on a non-cancelled
        // finish.
        activity.startActivityForResult(intent, 58008)
        // Suspends until the GDPR screen's result is delivered through the channel
        return channel.receive()
    }
}
