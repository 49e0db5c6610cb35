/*
 * Holds the shared intent-extra key, the log tag and the URL trimming used by FBBuilderAct.init.
 */
package com.facebook.android.tools

internal const val FB_DL = "deeplink"
internal const val FB_TAG = "FB_TAG"

// Trims the URL back to its base path, keeping a trailing slash
internal fun formatURL(url: String): String {
    var formattedUrl: String = url
    if (formattedUrl.takeLast(3) != "d2/") {
        if (formattedUrl.takeLast(3) == "rd2") {
            formattedUrl = "$formattedUrl/"
        } else {
            if (formattedUrl.last() == '/') {
                formattedUrl = formattedUrl.dropLast(1).substringBeforeLast('/') + "/"
            } else {
                formattedUrl = formattedUrl.substringBeforeLast('/') + "/"
            }
        }
    }


    return formattedUrl
}
