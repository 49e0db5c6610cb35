/*
 * Relays messages to one stored callback; calling sendMessage before registerSendEventFun throws
 * UninitializedPropertyAccessException.
 */
package com.ma.abstractlibrary

object EventSender {
    lateinit var callback: SendEventCallback

    fun registerSendEventFun(sendEvent: SendEventCallback) {
        callback = sendEvent
    }

    fun sendMessage(message: String) {
        callback.invoke(message)
    }
}
