/*
 * Hosts a WebView screen that switches among a loader, the page and an error panel, driven by the
 * WebView callbacks. If consent was stored on an earlier run, onCreate launches the game intent
 * and finishes. Otherwise the page waits for a URL, which is taken once per intent on resume, and
 * accepting consent stores the flag before starting the game.
 */
package com.ma.advertisingactivity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.ma.loader.Loader
import com.ma.webviewlib.WebView
import com.landatro.webviewactivity.WebViewActivity

open class AdvertisingActivity : WebViewActivity(), WebView.Callback {

    /**
     * Runs the refresh button's delayed reveal on the main thread; both error callbacks and each
     * new refresh clear its queue, so a pending reveal cannot cover an error panel.
     */
    internal val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Set by either error callback and cleared only by loadingState; while it is true,
     * showContentState does nothing, so a late content callback cannot hide an error.
     */
    private var hasError: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // The cast throws if LOADER_TYPE_KEY is missing or holds another type, so every launching
        // intent must carry a Loader.Type.
        setLoaderType(
            intent.extras?.get("LOADER_TYPE_KEY") as Loader.Type
        )
        loadingState()
        findViewById<MaterialButton>(R.id.btn_refresh).setOnClickListener {
            // After reloading, the page is forced visible 1000 ms later whatever the load result,
            // unless an error callback clears the handler first.
            handler.removeCallbacksAndMessages(null)
            findViewById<WebView>(R.id.web).reload()
            Log.d("TEST_LIB", "Btn")
            handler.postDelayed({
                findViewById<ConstraintLayout>(R.id.layout_no_internet).visibility = View.INVISIBLE
                findViewById<WebView>(R.id.web).visibility = View.VISIBLE
                findViewById<Loader>(R.id.progress_bar).visibility = View.GONE
            }, 1000)
        }

        // Consent was accepted on an earlier run, so the web page is skipped and the game starts
        // directly.
        if (gdprWasChecked()) startGame()
    }

    override fun onResume() {
        super.onResume()
        val deepLinkLoadUrl = getUrlFromIntent()
        if (deepLinkLoadUrl != null) redirect(deepLinkLoadUrl)
    }

    fun getUrlFromIntent(): String?{
        // Removing the extra makes each URL load once, because later resumes of the same intent
        // find null.
        val url = intent.getStringExtra("UAL_INTENT_KEY")
        intent.removeExtra("UAL_INTENT_KEY")

        return url
    }

    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.web).canGoBack()) {
            findViewById<WebView>(R.id.web).goBack()
        } else {
            super.onBackPressed()
        }
    }


    private fun startGame() {
        saveGDPRStatus()
        startActivity(
            getGameIntent()
        )
        finish()
    }

    private fun saveGDPRStatus() {
        // The same name serves as both the preferences file and the key; gdprWasChecked reads this
        // boolean back, defaulting to false.
        val sharedPref = getSharedPreferences("ADV_SP_NAME", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean("ADV_SP_NAME", true)
            apply()
        }
    }

    /**
     * Throws if GAME_INTENT_KEY is missing or is not an Intent, so startGame relies on the
     * launcher to supply it.
     */
    protected fun getGameIntent() = intent.extras?.get("GAME_INTENT_KEY") as Intent

    private fun gdprWasChecked(): Boolean {
        val sharedPref = getSharedPreferences("ADV_SP_NAME", Context.MODE_PRIVATE)
        return sharedPref.getBoolean("ADV_SP_NAME", false)
    }

    override fun redirect(url: String) {
        // Loading a URL always returns the screen to the loader; the page appears only when
        // showContentState runs with no error pending.
        findViewById<WebView>(R.id.web).loadUrl(url)
        loadingState()
        Log.d("TEST_LIB", "Redirect: $url")
    }

    override fun showContentState() {
        if (!hasError) {
            Log.d("TEST_LIB", "ShowContent")
            findViewById<Loader>(R.id.progress_bar).visibility = View.GONE
            findViewById<WebView>(R.id.web).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.layout_no_internet).visibility = View.INVISIBLE
            Log.e("TEST", "contentState")
        }
    }

    override fun showErrorStatusCode(url: String, code: String) {
        Log.d("TEST_LIB", "showErrorStatusCode")
        hasError = true
        handler.removeCallbacksAndMessages(null)
        findViewById<Loader>(R.id.progress_bar).visibility = View.GONE
        findViewById<WebView>(R.id.web).visibility = View.INVISIBLE
        // Server errors show the panel without a refresh button, unlike showError below.
        findViewById<ConstraintLayout>(R.id.layout_no_internet).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.error_img).setImageResource(R.drawable.ic_rect_alert)
        findViewById<TextView>(R.id.tv_no_internet).setText(R.string.server_error_message)
        findViewById<MaterialButton>(R.id.btn_refresh).visibility = View.GONE
    }

    override fun showError(url: String) {
        Log.d("TEST_LIB", "ShowError")
        hasError = true
        handler.removeCallbacksAndMessages(null)
        findViewById<Loader>(R.id.progress_bar).visibility = View.GONE
        findViewById<WebView>(R.id.web).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.layout_no_internet).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.error_img).setImageResource(R.drawable.img_no_internet_connection)
        findViewById<TextView>(R.id.tv_no_internet).setText(R.string.no_internet_message)
        findViewById<MaterialButton>(R.id.btn_refresh).visibility = View.VISIBLE
    }

    override fun showLoadingState() {
        Log.d("TEST_LIB", "LoadingState")
        loadingState()
    }

    override fun uploadFiles(filePathCallback: ValueCallback<Array<Uri>>) {
        uploadFilesAct(filePathCallback)
    }

    override fun didShowGDPR() {
    }

    override fun didShowAdv() {

    }

    private fun loadingState() {
        // This is the only place hasError is cleared, so each redirect or loading callback
        // re-enables showContentState.
        hasError = false
        findViewById<Loader>(R.id.progress_bar).visibility = View.VISIBLE
        findViewById<WebView>(R.id.web).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.layout_no_internet).visibility = View.INVISIBLE
    }

    fun setLoaderType(type: Loader.Type) {
        // Can be called again after onCreate; a later call replaces the type set from the intent
        // extra.
        findViewById<Loader>(R.id.progress_bar).setLoaderType(type)
    }

    override fun acceptGDPR() {
        startGame()
    }

    override fun declineGDPR() {
        // Declining only shows a message; no flag is stored, so the consent check in onCreate
        // stays false.
        Snackbar.make(findViewById(R.id.web), R.string.decline_gdpr, Snackbar.LENGTH_LONG)
            .show()
    }
}
