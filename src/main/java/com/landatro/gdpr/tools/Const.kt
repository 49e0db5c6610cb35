package com.landatro.gdpr.tools

const val GDPR_TAG = "GDPR_LIB"

// Ensures the URL ends with a slash
fun formatURL(url: String): String {
    // last() throws on an empty string, so the URL must not be empty.
    if (url.last() != '/') {
        return "$url/"
    }
    return url
}
