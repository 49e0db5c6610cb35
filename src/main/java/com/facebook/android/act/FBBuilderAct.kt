/*
 * Holds process-wide launch settings in one singleton: init stores the intent and a trimmed base
 * URL, setLoader stores the loader type, and both return the object for chaining; build starts
 * DeeplinkGetter, and FBActivity reads the loader back through getLoader.
 */
package com.facebook.android.act

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.facebook.android.tools.formatURL
import com.ma.loader.Loader

object FBBuilderAct {
    private var deepLinkUrl: String? = null
    private var loader: Loader.Type? = null
    private var intent: Intent? = null

    fun init(intentApp:Intent, url: String): FBBuilderAct {
        intent = intentApp
        deepLinkUrl = formatURL(url)
        return this
    }
    fun setLoader(loader: Loader.Type): FBBuilderAct {
        this.loader = loader
        return this
    }

    fun build(activity: AppCompatActivity) {
        DeeplinkGetter().start(activity)
    }

    fun getDeepLinkUrl(): String? = deepLinkUrl

    fun getIntent(): Intent? = intent

    fun getLoader(): Loader.Type? = loader
}
