/*
 * Receives the consent page's four events, as forwarded by JavascriptInterface.
 */
package com.ma.webviewlib.js

interface GdprCallback {
    fun acceptGDPR()
    fun declineGDPR()
    fun didShowAdv()
    fun didShowGDPR()
}
