/*
 * Exercises the consent screens under Robolectric with a German locale. The builder path finishes
 * the host and opens a page whose URL gets /gdpr2?language= plus the locale's language. The result
 * path hands the page URL back through a channel, and page events reach the host's callbacks. It
 * also covers a locale with no country and the event sender.
 */
package com.landatro.gdpr

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.landatro.gdpr.abs.GDPRActivity
import com.landatro.gdpr.abs.GDPRBuilderAbs
import com.landatro.gdpr.act.GDPRBuilderAct
import com.landatro.gdpr.act.ui.WebViewActivity
import com.ma.abstractlibrary.EventSender
import com.ma.advertisingactivity.R
import com.ma.loader.Loader
import com.ma.webviewlib.WebView
import com.ma.webviewlib.js.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-rDE")
class GDPRFlowsTest {

    /** A host app's launcher, with the onActivityResult of the README's example. */
    class Host : AppCompatActivity() {
        /**
         * Receives the URL extra of each result with code 58008, or an empty string when the
         * result has none; trySend on this rendezvous channel delivers only if a receiver is
         * already waiting.
         */
        val channel = Channel<String>()

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 58008) channel.trySend(data?.getStringExtra("UAL_INTENT_KEY") ?: "")
        }
    }

    private fun host() = Robolectric.buildActivity(Host::class.java).setup().get()

    @Test
    fun builderFlowShowsTheConsentPageReportsEventsAndStartsTheApp() {
        val events = mutableListOf<String>()
        fun build(): WebViewActivity {
            val host = host()
            // Consent events the page reports reach the sendEvent lambda and are collected in
            // events.
            GDPRBuilderAct.init(Intent("app.START"), "https://gdpr.test/app").setLoader(Loader.Type.CIRCLE)
                .sendEvent { events += it }.build(host)
            assertTrue(host.isFinishing)
            return Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        }
        val screen = build()
        val web = screen.findViewById<WebView>(R.id.web)
        // The base gains /gdpr2 plus the language of the de-rDE qualifier.
        assertEquals("https://gdpr.test/app/gdpr2?language=de", shadowOf(web).lastLoadedUrl)

        val android = shadowOf(web).getJavascriptInterface("Android") as JavascriptInterface
        android.didShowGDPR()
        android.didShowAdv()
        assertEquals(listOf("didShowGDPR", "didShowAdv"), events)
        // as after the process was restarted and the screen recreated from its intent: init has not run
        GDPRBuilderAct::class.java.getDeclaredField("intentApp").apply { isAccessible = true }.set(null, null)
        // With that field cleared, accepting must still start app.START.
        android.acceptGDPR()
        assertEquals("app.START", shadowOf(screen).nextStartedActivity.action)

        // After acceptance, a fresh builder run opens a screen that at once starts the app and
        // finishes, without showing consent again.
        val later = build()
        assertEquals("app.START", shadowOf(later).nextStartedActivity.action)
        assertTrue(later.isFinishing)
    }

    @Test
    fun abstractFlowReturnsTheConsentScreensResultAndBackCancels() {
        val host = host()
        var returned: String? = null
        // Unconfined runs checkUser on this thread until it suspends on the channel, so the
        // consent screen has been started by the next line.
        CoroutineScope(Dispatchers.Unconfined).launch {
            returned = GDPRBuilderAbs().checkUser(host, "https://gdpr.test/app/", Loader.Type.CIRCLE, host.channel) { }
        }
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(58008, started.requestCode)
        assertEquals("https://gdpr.test/app/", started.intent.getStringExtra("UAL_INTENT_KEY"))

        val screen = Robolectric.buildActivity(GDPRActivity::class.java, started.intent).setup().get()
        val web = screen.findViewById<WebView>(R.id.web)
        assertEquals("https://gdpr.test/app/gdpr2?language=de", shadowOf(web).lastLoadedUrl)
        assertFalse(screen.isFinishing)
        (shadowOf(web).getJavascriptInterface("Android") as JavascriptInterface).didShowAdv()
        // Passing the screen's result back to the host sends its URL extra into the channel, which
        // resumes checkUser with that value.
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals("https://gdpr.test/app/gdpr2?language=de", returned)

        // A screen built without a URL is closed with back before any answer, and it reports
        // RESULT_CANCELED.
        val unanswered = Robolectric.buildActivity(GDPRActivity::class.java, Intent().putExtra("LOADER_TYPE_KEY", Loader.Type.CIRCLE)).setup().get()
        unanswered.onBackPressed()
        assertEquals(AppCompatActivity.RESULT_CANCELED, shadowOf(unanswered).resultCode)
        assertTrue(unanswered.isFinishing)
    }

    @Test
    @Config(qualifiers = "en")
    fun consentScreensOpenWhenTheLocaleHasNoCountry() {
        val intent = Intent().putExtra("LOADER_TYPE_KEY", Loader.Type.CIRCLE).putExtra("GAME_INTENT_KEY", Intent("app.START"))
        for (screen in listOf(GDPRActivity::class.java, WebViewActivity::class.java)) {
            val activity = Robolectric.buildActivity(screen, Intent(intent).putExtra("UAL_INTENT_KEY", "https://gdpr.test/app/")).setup().get()
            // Under the en qualifier, which has no country, the language parameter comes out empty
            // on both screens, and both still open.
            assertEquals("https://gdpr.test/app/gdpr2?language=", shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        }
    }

    @Test
    fun eventSenderHandsEachMessageToTheRegisteredCallback() {
        val messages = mutableListOf<String>()
        // Messages reach the registered function in the order they were sent.
        EventSender.registerSendEventFun { messages += it }
        EventSender.sendMessage("level_up")
        EventSender.sendMessage("purchase")
        assertEquals(listOf("level_up", "purchase"), messages)
    }
}
