// Stand-in for Firebase Analytics, a Google-hosted service that can't be reached here: each call
// is kept in order and logged; nothing is sent.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    /** Each call as its method name followed by its arguments. */
    val calls = mutableListOf<List<Any?>>()

    fun logEvent(name: String, params: Bundle?) = keep("logEvent", name, params)

    fun setUserId(id: String?) = keep("setUserId", id)

    fun setUserProperty(name: String, value: String?) = keep("setUserProperty", name, value)

    private fun keep(vararg call: Any?) {
        calls += call.toList()
        Log.i("FirebaseAnalytics", call.joinToString(" "))
    }

    object Event {
        const val VIEW_ITEM = "view_item"
        const val SCREEN_VIEW = "screen_view"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val SCREEN_NAME = "screen_name"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
