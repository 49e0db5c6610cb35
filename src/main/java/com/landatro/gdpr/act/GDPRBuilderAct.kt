package com.landatro.gdpr.act

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.ma.loader.Loader
import com.landatro.gdpr.act.ui.WebViewActivity
import com.landatro.gdpr.tools.formatURL

/**
 * Process-wide holder; its values live only as long as the process. build hands the intent, loader
 * and URL on as extras and WebViewActivity reads back the event callback, so init must run before build.
 */
object GDPRBuilderAct {
    private var intentApp: Intent? = null
    private var loader: Loader.Type? = null
    private var sendEventFun: ((String) -> Unit)? = null
    private var url: String? = null

    fun getAppIntent(): Intent? = intentApp
    fun getUrl(): String? = url
    fun getLoader(): Loader.Type? = loader

    fun sendEvent(function: ((message: String) -> Unit)? = null): GDPRBuilderAct {
        this.sendEventFun = function
        return this
    }

    /**
     * Does nothing when no callback was set through sendEvent.
     */
    fun setMessage(string: String) {
        sendEventFun?.invoke(string)
    }

    fun init(
        intentApp: Intent,
        url: String
    ): GDPRBuilderAct {
        this.intentApp = intentApp
        // The stored URL always ends with "/", so WebViewActivity can append a path directly.
        this.url = formatURL(url)

        return this
    }

    fun setLoader(loader: Loader.Type): GDPRBuilderAct {
        this.loader = loader
        return this
    }

    fun build(activity: AppCompatActivity) {
        // The launched intent carries the target intent, loader and URL as extras; finish then
        // removes the calling screen from the back stack.
        activity.startActivity(getWebViewIntent(activity))
        activity.finish()
    }

    private fun getWebViewIntent(activity: AppCompatActivity): Intent {
        return Intent(activity, WebViewActivity::class.java).apply {
            putExtra("GAME_INTENT_KEY", intentApp)
            putExtra("LOADER_TYPE_KEY", loader)
            putExtra("UAL_INTENT_KEY", url)
        }
    }
}
