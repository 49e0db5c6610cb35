/*
 * Decides on each launch whether to show the consent page or go straight to the app, keyed on a
 * flag in the "local" preferences. On a first visit it appends a two-letter language parameter to
 * the received URL and redirects there. acceptGDPR sets that flag and then opens the app. The
 * didShow callbacks are forwarded as plain strings to the callback held by GDPRBuilderAct.
 */
package com.landatro.gdpr.act.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.ma.advertisingactivity.AdvertisingActivity
import com.landatro.gdpr.act.GDPRBuilderAct
import com.landatro.gdpr.tools.GDPR_TAG
import com.neovisionaries.i18n.CountryCode
import java.util.Locale

class WebViewActivity : AdvertisingActivity() {
    var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val local = getSharedPreferences("local", Context.MODE_PRIVATE)
        // Once the consent page has been accepted, go straight to the app
        if (local.getBoolean("gdprWasOpened", false)) {
            startApp()
        } else {
            getUrlFromIntent()?.let {
                val iso3Country = resources.configuration.locale.isO3Country.lowercase(Locale.getDefault())
                // The ISO3 code maps to alpha2, so "deu" gives "de"; an unrecognised country
                // leaves the language parameter empty.
                val countryCode = CountryCode.getByCodeIgnoreCase(iso3Country)?.alpha2?.lowercase(Locale.getDefault()) ?: ""
                url = it
                url += "gdpr2?language=${countryCode}"

                Log.d(GDPR_TAG, url)

                redirect(url)
            }
        }
    }

    override fun acceptGDPR() {
        val local = getSharedPreferences("local", Context.MODE_PRIVATE)
        // Both flags are saved before startApp, so the next launch takes the early branch in
        // onCreate.
        val localEditor = local.edit().apply {
            putBoolean("first_launch", false)
            putBoolean("gdprWasOpened", true)
        }
        localEditor.apply()
        startApp()
    }

    override fun didShowAdv() {
        GDPRBuilderAct.setMessage("didShowAdv")
    }

    override fun didShowGDPR() {
        GDPRBuilderAct.setMessage("didShowGDPR")
    }

    private fun startApp() {
        startActivity(getGameIntent())
        finish()
    }
}
