package com.landatro.gdpr.tools

const val GDPR_TAG = "GDPR_LIB"

// Ensures the URL ends with a slash
fun formatURL(url: String): String {
    // last() throws on an empty string, so the URL must not be empty.
    val lastSymbol = url.last().toString()
    if (lastSymbol != "/") {
        return "$url/"
    }
    return url
}
