package com.ma.webviewlib.js

/**
 * The object that the page reaches as "Android": each call goes on to the callback.
 */
class JavascriptInterface(private val callback: GdprCallback) {

    /**
     * Page script can reach only methods with this annotation, from API 17 on.
     */
    @android.webkit.JavascriptInterface
    fun acceptGDPR() = callback.acceptGDPR()

    @android.webkit.JavascriptInterface
    fun declineGDPR() = callback.declineGDPR()

    @android.webkit.JavascriptInterface
    fun didShowAdv() = callback.didShowAdv()

    @android.webkit.JavascriptInterface
    fun didShowGDPR() = callback.didShowGDPR()
}
