package com.facebook.applinks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Facebook's deferred-app-link server, which cannot be reached here: a Robolectric
 * shadow of AppLinkData whose fetchDeferredAppLinkData answers with the link that the test gave
 * in [targetUrl] (built by the SDK's own createFromAlApplinkData), or with null when none was given.
 */
@Implements(AppLinkData::class)
class ShadowAppLinkData {
    companion object {
        var targetUrl: String? = null

        @JvmStatic
        @Implementation
        fun fetchDeferredAppLinkData(context: Context, completionHandler: AppLinkData.CompletionHandler) {
            val link = targetUrl?.let {
                val data = Bundle().apply { putString("target_url", it) }
                AppLinkData.createFromAlApplinkData(Intent().putExtra("al_applink_data", data))
            }
            // Answers synchronously; the SDK calls back from a background thread.
            completionHandler.onDeferredAppLinkDataFetched(link)
        }
    }
}
