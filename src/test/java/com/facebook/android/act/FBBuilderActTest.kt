/*
 * Checks the builder's deep-link routing under Robolectric: a saved id or a fetched app link opens
 * the offer page under the base URL, and no link starts the host's game intent. It also checks how
 * formatURL trims a URL to its base path.
 */
package com.facebook.android.act

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.facebook.android.act.ui.FBActivity
import com.facebook.android.tools.formatURL
import com.facebook.applinks.ShadowAppLinkData
import com.ma.advertisingactivity.R
import com.ma.loader.Loader
import com.ma.webviewlib.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FBBuilderActTest {
    /**
     * Each test gets a fresh host activity and the preferences that hold the saved id.
     */
    private val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val prefs = host.getSharedPreferences("facebook_deeplink", Context.MODE_PRIVATE)

    /** Builds as a host app does and returns what the library started, once it has. */
    private fun build(): Intent {
        FBBuilderAct.init(Intent("game.START"), "https://ads.test/rd2").setLoader(Loader.Type.LINE).build(host)
        // Polls up to 500 times, 10 ms apart, idling the main looper each round, because the start
        // can come after asynchronous work; once the host has started something, it must be
        // finishing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(host).nextStartedActivity?.let { assertTrue(host.isFinishing); return it }
            Thread.sleep(10)
        }
        throw AssertionError("nothing was started")
    }

    private fun loadedUrl(intent: Intent): String? {
        assertEquals(FBActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(FBActivity::class.java, intent).setup().get()
        return shadowOf(screen.findViewById<WebView>(R.id.web)).lastLoadedUrl
    }

    @Test
    fun savedIdOpensTheOfferPage() {
        prefs.edit().putString("id", "42").commit()
        assertEquals("https://ads.test/rd2/42", loadedUrl(build()))
    }

    @Test
    fun fetchedLinkSavesItsDecodedIdAndOpensTheOfferPage() {
        // The id in the link is encoded twice: query parsing leaves offer%3Fsub%3D7, and one more
        // decode gives offer?sub=7, which is both stored and appended.
        ShadowAppLinkData.targetUrl = "https://ads.test/app?id=offer%253Fsub%253D7"
        assertEquals("https://ads.test/rd2/offer?sub=7", loadedUrl(build()))
        assertEquals("offer?sub=7", prefs.getString("id", null))
    }

    @Test
    fun noLinkStartsTheGame() {
        ShadowAppLinkData.targetUrl = null
        assertEquals("game.START", build().action)
    }

    @Test
    fun formatURLTrimsToTheBasePath() {
        assertEquals("https://a.test/x/rd2/", formatURL("https://a.test/x/rd2"))
        assertEquals("https://a.test/x/rd2/", formatURL("https://a.test/x/rd2/"))
        // A base that does not end in rd2 loses its last path segment, with or without a trailing
        // slash.
        assertEquals("https://a.test/x/", formatURL("https://a.test/x/page/"))
        assertEquals("https://a.test/x/", formatURL("https://a.test/x/page"))
    }
}
