/*
 * Checks the module's work that the phone drives: Wi-Fi status, the Wi-Fi cover that holds a lost
 * tag's alarm until Wi-Fi is lost, the alarm notification and the gallery. The wifi helper sets
 * the active network's capabilities and then calls each registered network callback. Tests that
 * need network changes call manualStart first.
 */
package com.ixreno.nerlos

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class PhoneJobsTest : AppHarness() {
    private fun wifi(on: Boolean) {
        val connectivity = react.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Setting the capabilities on their own informs no one, so the loop below delivers them as
        // a real change would.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach {
            it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities)
        }
        idle()
    }

    /**
     * The phone counts as ringing when the last MAIN_SOUND_STATE_CHANGE is true; if none has been
     * sent, it counts as silent.
     */
    private fun ringing() = events(MAIN_SOUND_STATE_CHANGE).lastOrNull() == true

    private fun notifications() = shadowOf(react.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun wifiStatus() {
        module.manualStart()
        wifi(true)
        assertEquals(1, promise { module.getWifiStatus(it) }.value)
        wifi(false)
        assertEquals(0, promise { module.getWifiStatus(it) }.value)
        // One event per change, in order: Wi-Fi gained, then lost.
        assertEquals(listOf(1, 0), events(WIFI_STATUS))
    }

    @Test
    fun underWifiCoverALostTagWaitsForWifiToBeLost() {
        module.manualStart()
        module.setWifiCover(true)
        wifi(true)
        val address = "AA:BB:CC:01:00:01"
        val gatt = connectTag(address)
        // With the cover active and Wi-Fi on, the loss is held: nothing rings until Wi-Fi drops.
        shadowOf(gatt).notifyDisconnection(address)
        idle()
        assertFalse(ringing())
        wifi(false)
        assertTrue(ringing())
        module.stopAlarmOnPhone()

        // A reconnect cancels the waiting alarm, and logout drops it.
        for (end in listOf({ shadowOf(gatt).notifyConnection(address) }, { module.logout() })) {
            // Each round reconnects first so the tag can be lost again, and turns Wi-Fi on so that
            // the loss is held.
            shadowOf(gatt).notifyConnection(address)
            wifi(true)
            shadowOf(gatt).notifyDisconnection(address)
            idle()
            // end either reconnects the tag or logs out, in both cases before Wi-Fi drops.
            end()
            idle()
            wifi(false)
            assertFalse(ringing())
        }
    }

    @Test
    fun wifiLossSoundsTheFirstWaitingTagAndClearsTheRest() {
        module.manualStart()
        module.setWifiCover(true)
        wifi(true)
        val tags = listOf("AA:BB:CC:01:01:01", "AA:BB:CC:01:01:02", "AA:BB:CC:01:01:03")
        val gatts = tags.map { connectTag(it) }
        // Tag three gets the flags that AppJobsTest shows give a negative ringtone, and tag one
        // reconnects before Wi-Fi drops.
        module.updateSettings(id(tags[2]), true, true, false)
        tags.forEachIndexed { i, address -> shadowOf(gatts[i]).notifyDisconnection(address) }
        shadowOf(gatts[0]).notifyConnection(tags[0])
        idle()
        wifi(false)
        assertTrue(ringing())
        module.stopAlarmOnPhone()
        // After the first loss rang and was stopped, a second loss must stay silent: the
        // disconnects still waiting were cleared, not queued.
        wifi(true)
        wifi(false)
        assertFalse(ringing())
    }

    @Test
    fun theAlarmPostsANotificationWhoseDismissalStopsIt() {
        val gatt = connectTag("AA:BB:CC:01:02:01")
        press(gatt)
        // single() fails unless the press posted exactly one notification.
        val notification = notifications().single()
        // android.text is the extra that setContentText fills.
        assertEquals(react.getString(R.string.notification_description), notification.extras.getString("android.text"))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Sending the delete intent acts like swiping the notification away; its receiver's
        // AUDIO_FINISH stops the alarm.
        notification.deleteIntent.send()
        idle()
        assertFalse(ringing())

        // Clearing the earlier notification lets the count below show that none is posted while
        // notifications are off, though the alarm still rings.
        react.getSystemService(NotificationManager::class.java)!!.cancelAll()
        module.setNotificationEnabled(false)
        press(gatt)
        assertTrue(ringing())
        assertEquals(0, notifications().size)
    }

    @Test
    fun galleryOpensWhenThePhoneHasOne() {
        // The shadow package manager starts with no gallery, so the check is false until an
        // activity with the gallery category is added.
        assertEquals(false, promise { module.isGalleryOpenable(it) }.value)
        val gallery = ComponentName("com.example.gallery", "com.example.gallery.Main")
        shadowOf(react.packageManager).addActivityIfNotPresent(gallery)
        shadowOf(react.packageManager).addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_GALLERY)
            // CATEGORY_DEFAULT is needed because resolveActivity only matches activities that
            // declare it.
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        assertEquals(true, promise { module.isGalleryOpenable(it) }.value)
        module.openGallery()
        // The started intent must carry FLAG_ACTIVITY_NEW_TASK, which a start from a context that
        // is not an activity needs.
        val started = shadowOf(controller.get().application).nextStartedActivity
        assertTrue(started.hasCategory(Intent.CATEGORY_APP_GALLERY) && started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
