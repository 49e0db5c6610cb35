/*
 * Extends AdvertisingActivity so that the loader type comes from FBBuilderAct and the first page
 * comes from the intent's deeplink extra.
 */
package com.facebook.android.act.ui

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import com.facebook.android.act.FBBuilderAct
import com.facebook.android.tools.FB_DL
import com.ma.advertisingactivity.AdvertisingActivity

class FBActivity : AdvertisingActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            if (FBBuilderAct.getLoader() == null) Log.e("FB_TAG", "Loader type = null")
            // In a debuggable build, a missing loader is logged and then the !! throws; release
            // builds keep the type the superclass set from LOADER_TYPE_KEY.
            setLoaderType(FBBuilderAct.getLoader()!!)
            Log.d("FB_TAG", "Debug")
        } else {
            val loaderType = FBBuilderAct.getLoader()
            loaderType?.let { setLoaderType(it) }
            Log.d("FB_TAG", "Release")
        }

        val deepLinkUrl = intent.getStringExtra(FB_DL)
        if (deepLinkUrl != null) {
            // Without this extra, nothing is loaded here, although onResume in the superclass may
            // still load a UAL_INTENT_KEY URL.
            redirect(deepLinkUrl)
        } else {
            Log.e("FB_TAG", "URL = NULL")
        }
    }
}
