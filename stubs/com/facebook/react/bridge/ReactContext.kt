// Stand-in for React Native's bridge: context, module base, promise and the map and array types,
// backed by plain Java collections. Only what this app calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import com.facebook.react.modules.core.DeviceEventManagerModule

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule : NativeModule {
    open fun getConstants(): MutableMap<String, Any>? = null
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

open class ReactContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    val nativeModules = mutableListOf<NativeModule>()

    /** The stand-in's JavaScript side: each event emitted to it, name and payload, in order. */
    val jsEvents = mutableListOf<Pair<String, Any?>>()
    private val eventEmitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> jsEvents += name to data }

    /**
     * Every interface is served by the one emitter that records into jsEvents, so asking for any
     * other interface throws ClassCastException in this stub, whereas React Native hands back a
     * proxy for that JavaScript module.
     */
    fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(eventEmitter)

    fun <T : NativeModule> getNativeModule(moduleInterface: Class<T>): T? =
        nativeModules.filterIsInstance(moduleInterface).firstOrNull()
}

class ReactApplicationContext(base: Context) : ReactContext(base)

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)
}

/** Keeps what the promise was resolved or rejected with. */
class PromiseImpl : Promise {
    var settled = false
    var value: Any? = null
    var rejection: Pair<String, String?>? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    override fun reject(code: String, message: String?) {
        rejection = code to message
        settled = true
    }
}

interface ReadableMap {
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putInt(key: String, value: Int)
    fun putDouble(key: String, value: Double)
    fun putBoolean(key: String, value: Boolean)
    fun putMap(key: String, value: ReadableMap?)
    fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
    fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
    private val values = HashMap<String, Any?>()

    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value?.toHashMap() }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value?.toArrayList() }
    override fun toHashMap() = HashMap(values)
}

class JavaOnlyArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun pushMap(map: ReadableMap?) { values += map?.toHashMap() }
    override fun toArrayList() = ArrayList(values)
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    fun createArray(): WritableArray = JavaOnlyArray()

    @JvmStatic
    fun toBundle(map: ReadableMap?): Bundle? = map?.let { toBundle(it.toHashMap()) }

    @Suppress("UNCHECKED_CAST")
    private fun toBundle(values: Map<String, Any?>): Bundle = Bundle().apply {
        // Each value is converted by its Kotlin type, so an Int stays an Int in the Bundle and
        // other types such as Long are skipped, whereas React Native's Arguments.toBundle puts
        // every number in as a double.
        values.forEach { (key, value) ->
            when (value) {
                null -> putString(key, null)
                is String -> putString(key, value)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Double -> putDouble(key, value)
                is Map<*, *> -> putBundle(key, toBundle(value as Map<String, Any?>))
                is ArrayList<*> -> putSerializable(key, value)
            }
        }
    }
}
