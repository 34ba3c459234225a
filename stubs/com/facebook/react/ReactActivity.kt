// Stand-in for React Native's activity, application and host classes, whose runtime needs a
// JavaScript engine built for Android. Only what this app calls; no JavaScript runs here.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>>
}

interface ReactApplication {
    fun getReactNativeHost(): ReactNativeHost
}

abstract class ReactNativeHost(application: Application) {
    protected abstract fun getPackages(): List<ReactPackage>

    val reactInstanceManager: ReactInstanceManager by lazy { ReactInstanceManager(getPackages()) }
}

class ReactInstanceManager(val packages: List<ReactPackage>) {
    var currentReactContext: ReactContext? = null
}

/**
 * Creates the React context and the packages' native modules on the first start, as the JavaScript
 * bundle would, and keeps this activity as the context's current one.
 */
abstract class ReactActivity : Activity() {
    protected abstract fun getMainComponentName(): String?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = (application as ReactApplication).getReactNativeHost().reactInstanceManager
        val context = manager.currentReactContext ?: ReactApplicationContext(applicationContext).also { created ->
            manager.currentReactContext = created
            manager.packages.forEach { created.nativeModules += it.createNativeModules(created) }
        }
        context.currentActivity = this
    }
}
