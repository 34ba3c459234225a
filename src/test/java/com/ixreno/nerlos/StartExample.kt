/*
 * Shows the smallest start: launching MainActivity under Robolectric brings React up through
 * MainApplication's host, and the module taken from its context prints its name and constants. It
 * makes no assertions; a missing context or module fails it through !!.
 */
package com.ixreno.nerlos

import com.facebook.react.ReactApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: Android launches MainActivity; JavaScript takes TagModule and reads its constants. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = (activity.application as ReactApplication).getReactNativeHost()
        val module = host.reactInstanceManager.currentReactContext!!.getNativeModule(TagModule::class.java)!!
        println("${module.getName()}: ${module.getConstants()}")
    }
}
