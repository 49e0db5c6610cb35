/*
 * Lets a web page's file input pick one file through the system chooser: uploadFilesAct keeps the
 * page's callback and starts the chooser, and the matching result answers that callback once and
 * then clears it.
 */
package com.landatro.webviewactivity

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the web screens: opens the system file chooser for a page's file input.
 */
open class WebViewActivity : AppCompatActivity() {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    fun uploadFilesAct(filePathCallback: ValueCallback<Array<Uri>>) {
        this.filePathCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != FILE_CHOOSER_REQUEST) return
        // A cancelled or empty result yields null, which is passed to the page as no file.
        val uri = data?.data.takeIf { resultCode == RESULT_OK }
        filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        filePathCallback = null
    }

    private companion object {
        const val FILE_CHOOSER_REQUEST = 1001
    }
}
