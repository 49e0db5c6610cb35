package com.ma.abstractlibrary

import android.app.Activity
import com.ma.loader.Loader
import kotlinx.coroutines.channels.Channel

typealias SendEventCallback = (String) -> Unit

/**
 * Subclasses implement one suspending check, so callers need a coroutine; the result may be null.
 */
abstract class AbstractBuilder {

    /**
     * [ual] контент Url Launch Params, [loaderType] тип лоадера отображаемый при загрузке проверки.
     */
    abstract suspend fun checkUser(
        activity: Activity,
        ual: String,
        loaderType: Loader.Type,
        channel: Channel<String>,
        sendEventCallback: SendEventCallback
    ): String?

}
