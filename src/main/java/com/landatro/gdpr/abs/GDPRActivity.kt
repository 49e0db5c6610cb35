/*
 * Builds a consent page address from the URL in the launching intent and the device locale's
 * two-letter country code, and opens it through the inherited redirect. The activity then finishes
 * with a result. Accepting returns an empty string, reaching the consent page's own host returns
 * the consent page address, and pressing back cancels.
 */
package com.landatro.gdpr.abs

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.ma.advertisingactivity.AdvertisingActivity
import com.neovisionaries.i18n.CountryCode
import java.util.Locale

class GDPRActivity : AdvertisingActivity() {
    private var gdprUrl = ""

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = getUrlFromIntent()
        if (url != null) {
            val locale = this.resources.configuration.locale
            val iso3Country = locale.isO3Country
            // For example, a locale whose ISO3 country is "DEU" is lowercased to "deu", maps to
            // DE, and becomes "de". An unknown or empty country gives "".
            val countryCode = CountryCode.getByCodeIgnoreCase(iso3Country.lowercase(Locale.getDefault()))?.alpha2?.lowercase(Locale.getDefault()) ?: ""

            // "gdpr2" is appended straight onto the URL from the intent, with no separator added
            // here.
            gdprUrl = "${url}gdpr2?language=${countryCode}"
            super.redirect(gdprUrl)
        } else {
            Log.e("ERROR", "UAL = null")
        }
    }

    // Navigating back to the GDPR page's own host ends the consent flow
    override fun redirect(url: String) {
        if (Uri.parse(gdprUrl).host == Uri.parse(url).host) {
            didShowAdv()
        } else {
            super.redirect(url)
        }
    }

    override fun onBackPressed() {
        returnResult(null)
    }

    override fun acceptGDPR() = returnResult("")

    override fun didShowAdv() = returnResult(gdprUrl)

    private fun returnResult(url: String?) {
        if (url == null) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            val returnIntent = Intent()
            returnIntent.putExtra("UAL_INTENT_KEY", url)
            // The result code is the same 58008 that GDPRBuilderAbs passes as its request code,
            // and the URL travels under "UAL_INTENT_KEY".
            setResult(58008, returnIntent)
        }
        finish()
    }
}
