/*
 * Converts Kotlin maps into React Native bridge maps, and wraps the app's shared preferences to
 * remove, save and read String and Int values by key. All values live in one private preferences
 * file named after the package.
 */
package com.ixreno.nerlos

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

/**
 * Entries whose value is not a String, bridge map, bridge array, Int, Double or Boolean are
 * skipped; mapOf("id" to "A", "n" to 5L) yields a map holding only "id".
 */
fun Map<String, Any>.toReadableMap(): ReadableMap {
    val writableMap: WritableMap = Arguments.createMap()
    this.forEach { (key, value) ->
        when (value) {
            is String -> writableMap.putString(key, value)
            is ReadableMap -> writableMap.putMap(key, value)
            is ReadableArray -> writableMap.putArray(key, value)
            is Int -> writableMap.putInt(key, value)
            is Double -> writableMap.putDouble(key, value)
            is Boolean -> writableMap.putBoolean(key, value)
        }
    }
    return writableMap
}

fun Context.remove(key: String) {
    val sharedPref = getSharedPreferences(packageName, Context.MODE_PRIVATE)
    with(sharedPref.edit()) {
        remove(key)
        // commit writes synchronously, so the change is stored by the time the call returns.
        commit()
    }
}

/**
 * Values other than String and Int are ignored.
 */
fun Context.save(key: String, value: Any) {
    when (value) {
        is String -> {
            saveString(key, value)
        }
        is Int -> {
            saveInt(key, value)
        }
    }
}

private fun Context.saveString(key: String, value: String) {
    val sharedPref = getSharedPreferences(
        packageName, Context.MODE_PRIVATE
    )
    with(sharedPref.edit()) {
        putString(key, value)
        commit()
    }
}

private fun Context.saveInt(key: String, value: Int) {
    val sharedPref = getSharedPreferences(
        packageName, Context.MODE_PRIVATE
    )
    with(sharedPref.edit()) {
        putInt(key, value)
        commit()
    }
}

fun Context.getSavedString(key: String): String? {
    val sharedPref = getSharedPreferences(
        packageName, Context.MODE_PRIVATE
    )
    return sharedPref.getString(key, null)
}

fun Context.getSavedInt(key: String): Int? {
    val sharedPref = getSharedPreferences(
        packageName, Context.MODE_PRIVATE
    )
    // -99 marks a missing value
    val value: Int = sharedPref.getInt(key, -99)
    // An Int actually stored as -99 also reads back as null.
    return if (value == -99) null else value
}
