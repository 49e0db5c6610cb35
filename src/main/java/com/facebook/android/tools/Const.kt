package com.facebook.android.tools

internal const val FB_DL = "deeplink"
internal const val FB_TAG = "FB_TAG"

// Trims the URL back to its base path, keeping a trailing slash
internal fun formatURL(url: String): String {
    var formatedUrl: String = url
    if (formatedUrl.takeLast(3) != "d2/") {
        if (formatedUrl.takeLast(3) == "rd2") {
            formatedUrl = "$formatedUrl/"
        } else {
            if (formatedUrl.last() == '/') {
                formatedUrl = formatedUrl.dropLast(1).substringBeforeLast('/') + "/"
            } else {
                formatedUrl = formatedUrl.substringBeforeLast('/') + "/"
            }
        }
    }


    return formatedUrl
}
