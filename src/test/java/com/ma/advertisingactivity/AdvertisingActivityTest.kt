/*
 * Drives AdvertisingActivity under Robolectric, started with the game intent, loader type and page
 * URL as extras, through its web view client and JavaScript bridge. It checks the loading state,
 * how main-frame load errors and HTTP errors switch to the message layout, consent accept and
 * decline, the file chooser round trip, and link routing with back navigation. Each test builds a
 * new activity in the field initializers, so the view, client and bridge all come from that
 * instance.
 */
package com.ma.advertisingactivity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.TextView
import com.ma.loader.Loader
import com.ma.webviewlib.WebView
import com.ma.webviewlib.js.JavascriptInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdvertisingActivityTest {
    private val page = "https://ads.test/page"
    private val activity = start()
    private val web = activity.findViewById<WebView>(R.id.web)
    private val client = shadowOf(web).webViewClient
    private val android = shadowOf(web).getJavascriptInterface("Android") as JavascriptInterface

    private fun start() = Robolectric.buildActivity(
        AdvertisingActivity::class.java,
        Intent().putExtra("GAME_INTENT_KEY", Intent("game.START"))
            .putExtra("LOADER_TYPE_KEY", Loader.Type.LINE)
            .putExtra("UAL_INTENT_KEY", page)
    ).setup().get()

    /**
     * Builds a GET request for the page whose only varying part is whether it targets the main
     * frame.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(page)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    private fun message() = activity.findViewById<TextView>(R.id.tv_no_internet).text.toString()

    @Test
    fun startedByHostShowsLoaderOfItsTypeAndLoadsTheUrl() {
        // The loader takes the LINE type sent in the extras and is visible before the page
        // finishes.
        assertEquals(Loader.Type.LINE, activity.findViewById<Loader>(R.id.progress_bar).type)
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar))
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        // Mixed content is never allowed on the page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
    }

    @Test
    fun finishedPageIsShownAndItsLoadErrorOffersRefresh() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onPageFinished(web, page)
        // An error on a subresource leaves the finished page shown; only the main-frame error
        // below switches to the message.
        client.onReceivedError(web, request(false), error)
        assertEquals(View.VISIBLE, visibility(R.id.web))
        assertEquals(View.GONE, visibility(R.id.progress_bar))

        client.onReceivedError(web, request(true), error)
        assertEquals(View.VISIBLE, visibility(R.id.layout_no_internet))
        assertEquals(View.VISIBLE, visibility(R.id.btn_refresh))
        assertEquals(activity.getString(R.string.no_internet_message), message())

        activity.findViewById<View>(R.id.btn_refresh).performClick()
        // Advances the looper by a second so any posted refresh work runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, shadowOf(web).reloadInvocations)
        assertEquals(View.VISIBLE, visibility(R.id.web))
        // After a refresh the message layout becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, visibility(R.id.layout_no_internet))
    }

    @Test
    fun httpErrorStatusShowsServerErrorWithoutRefresh() {
        // A 500 response on the main frame gets the server message and hides refresh, unlike a
        // connection error.
        client.onReceivedHttpError(web, request(true), WebResourceResponse("text/html", "utf-8", 500, "Server Error", emptyMap(), null))
        assertEquals(View.VISIBLE, visibility(R.id.layout_no_internet))
        assertEquals(View.GONE, visibility(R.id.btn_refresh))
        assertEquals(activity.getString(R.string.server_error_message), message())
    }

    @Test
    fun acceptedConsentStartsTheGameAndLaterStartsGoStraightToIt() {
        android.acceptGDPR()
        assertEquals("game.START", shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)
        // A second start after acceptance skips the page and goes straight to the game.
        val later = start()
        assertEquals("game.START", shadowOf(later).nextStartedActivity.action)
        assertTrue(later.isFinishing)
    }

    @Test
    fun declinedConsentShowsTheSnackbar() {
        android.declineGDPR()
        // The snackbar appears only after the main looper runs, and the screen stays open.
        shadowOf(Looper.getMainLooper()).idle()
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.decline_gdpr), snackbar.text.toString())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsTheChosenFileOrNothingToThePage() {
        val received = mutableListOf<List<Uri>?>()
        val file = Uri.parse("content://files/1")
        // First a chosen file, then a cancel with no data; the callback gets a one-element list,
        // then null.
        for ((resultCode, data) in listOf(Activity.RESULT_OK to Intent().setData(file), Activity.RESULT_CANCELED to null)) {
            shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { received += it?.toList() }, null)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            // The started intent is a chooser that wraps ACTION_GET_CONTENT in EXTRA_INTENT.
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
            // Returning the result to the activity is what answers the callback given above.
            shadowOf(activity).receiveResult(chooser, resultCode, data)
        }
        assertEquals(listOf(listOf(file), null), received)
    }

    @Test
    fun telegramLinksGoOutsideOthersLoadHereAndBackGoesBack() {
        // A tg: link opens outside the app with ACTION_VIEW and leaves the web view's loaded URL
        // unchanged.
        client.shouldOverrideUrlLoading(web, "tg://resolve?domain=ads")
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("tg://resolve?domain=ads", outside.dataString)
        assertEquals(page, shadowOf(web).lastLoadedUrl)

        // the view loads the link itself, so the web view must not load it a second time
        assertTrue(client.shouldOverrideUrlLoading(web, "https://ads.test/next"))
        assertEquals("https://ads.test/next", shadowOf(web).lastLoadedUrl)
        // the browser's history once both pages have loaded
        shadowOf(web).pushEntryToHistory(page)
        shadowOf(web).pushEntryToHistory("https://ads.test/next")
        // With two history entries, back goes back once in the web view and keeps the activity
        // open.
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
    }
}
