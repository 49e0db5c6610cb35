package com.ma.webviewlib

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import com.ma.webviewlib.js.GdprCallback
import com.ma.webviewlib.js.JavascriptInterface

class WebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : android.webkit.WebView(context, attrs, defStyleAttr), GdprCallback {

    /**
     * Contract for the host. The first six methods report page state, errors, redirects and
     * uploads, and the last four repeat the GdprCallback consent events.
     */
    interface Callback {
        fun showErrorStatusCode(url: String, code: String)
        fun showLoadingState()
        fun showContentState()
        fun showError(url: String)
        fun redirect(url: String)
        fun uploadFiles(filePathCallback: ValueCallback<Array<Uri>>)

        fun acceptGDPR()
        fun declineGDPR()
        fun didShowAdv()
        fun didShowGDPR()
    }

    /**
     * Null before attach and after detach, which is why every call site uses a safe call.
     */
    var callback: Callback? = null

    init {
        overScrollMode = android.webkit.WebView.OVER_SCROLL_ALWAYS
        setLayerType(android.webkit.WebView.LAYER_TYPE_HARDWARE, null)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Extends the platform's default user agent string rather than replacing it.
        settings.userAgentString = settings.userAgentString + " MobileAppClient/Android/0.9"
        Log.i("TEST2", "user agent = ${settings.userAgentString}")
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true

        isFocusableInTouchMode = true

        // Page scripts reach the bridge as the global "Android" object, and the bridge is given
        // this view to call back into.
        addJavascriptInterface(JavascriptInterface(this), "Android")
        // Nonzero only when the FLAG_DEBUGGABLE bit is set, so remote debugging is on for
        // debuggable builds alone.
        android.webkit.WebView.setWebContentsDebuggingEnabled(0 != (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        // Mixed-content blocking and third-party cookies are set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            CookieManager.getInstance().also {
                it.setAcceptThirdPartyCookies(this, true)
                it.setAcceptCookie(true)
            }
        }
        webViewClient = getCustomWebViewClient()
        webChromeClient = getCustomChromeClient()
        Log.e("TEST", "init")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The hosting Context must implement Callback; otherwise this cast throws
        // ClassCastException on attach.
        this.callback = context as Callback
    }

    override fun onDetachedFromWindow() {
        this.callback = null
        super.onDetachedFromWindow()
    }

    private fun getCustomWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.e("TEST", "onPageStarted")
                callback?.showLoadingState()
            }

            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.e("TEST", "onPageFinished")

                callback?.showContentState()
            }

            /**
             * The deprecated overload only logs and delegates, so it never reaches the Callback.
             */
            override fun onReceivedError(view: android.webkit.WebView, errorCode: Int, description: String?, failingUrl: String?) {
                Log.e("TEST", "onReceivedError:Deprecated")
                Log.e(javaClass.name, "onReceivedError:Deprecated: $errorCode")
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onReceivedError(view: android.webkit.WebView, request: WebResourceRequest, error: WebResourceError) {
                Log.e("TEST", "onReceivedError")

                Log.e("onReceivedError", "$request")
                Log.e("onReceivedError", "$error")

                // Only main-frame failures are reported; subresource errors are logged and
                // ignored. The view's current url is passed, or an empty string when it is null.
                if (request.isForMainFrame) {
                    callback?.showError(view.url ?: "")
                    Log.e("onReceivedError", "showError")
                }
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: android.webkit.WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request.isForMainFrame) {
                    // The numeric status is passed as text, so a 404 response reports "404".
                    callback?.showErrorStatusCode(request.url.toString(), errorResponse.statusCode.toString())
                }
            }

            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String): Boolean {
                Log.e("shouldOverrideUrl", url)
                Log.e("TEST", "uploadFiles:$url")
                redirect(url)

                return true
            }
        }
    }

    fun redirect(url: String) {
        loadUrl(url)
    }

    /**
     * Every load, from callers or from link clicks, passes through here.
     */
    override fun loadUrl(url: String) {
        Log.e("loadUrl", url)
        // Telegram links are handed to an external app instead of being loaded here
        if (url.startsWith("tg://")) {
            val mIntent = Intent(Intent.ACTION_VIEW)
            mIntent.data = Uri.parse(url)

            // If no installed app handles the intent, the platform throws
            // ActivityNotFoundException, which is not caught here.
            ContextCompat.startActivity(context, mIntent, null)
        } else {
            super.loadUrl(url)
        }
    }

    private fun getCustomChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            /**
             * Returning true tells the platform the chooser is handled, so whoever holds uploadMsg
             * must complete it. If no Callback is attached, nothing receives it.
             */
            override fun onShowFileChooser(webView: android.webkit.WebView?, uploadMsg: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams?): Boolean {
                callback?.uploadFiles(uploadMsg)
                Log.e("TEST", "uploadFiles")
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.e("TEST", "onConsoleMessage:" + consoleMessage.message())
                return super.onConsoleMessage(consoleMessage)
            }
        }
    }

    /**
     * These GdprCallback methods are invoked from the JavaScript bridge, which the platform runs
     * off the main thread. Each one logs and forwards on that same thread.
     */
    override fun acceptGDPR() {
        Log.d("TEST_WEBVIEW", "acceptGDPR")
        callback?.acceptGDPR()
    }

    override fun declineGDPR() {
        Log.d("TEST_WEBVIEW", "declineGDPR")
        callback?.declineGDPR()
    }

    override fun didShowAdv() {
        Log.d("TEST_WEBVIEW", "didShowAdv")
        callback?.didShowAdv()
    }

    override fun didShowGDPR() {
        Log.d("TEST_WEBVIEW", "didShowGDPR")
        callback?.didShowGDPR()
    }
}
