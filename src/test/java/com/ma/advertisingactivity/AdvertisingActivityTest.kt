package com.ma.advertisingactivity

import android.content.Intent
import com.ma.loader.Loader
import com.ma.webviewlib.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdvertisingActivityTest {

    private fun start(url: String = "https://ads.test/page", loader: Loader.Type = Loader.Type.LINE) =
        Robolectric.buildActivity(
            AdvertisingActivity::class.java,
            Intent().putExtra("GAME_INTENT_KEY", Intent("game.START"))
                .putExtra("LOADER_TYPE_KEY", loader)
                .putExtra("UAL_INTENT_KEY", url)
        ).setup().get()

    @Test
    fun startedByHostShowsLoaderOfItsTypeAndLoadsTheUrl() {
        val activity = start()
        val loader = activity.findViewById<Loader>(R.id.progress_bar)
        assertEquals(Loader.Type.LINE, loader.type)
        assertEquals(android.view.View.VISIBLE, loader.visibility)
        assertEquals("https://ads.test/page", shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl)
    }
}
