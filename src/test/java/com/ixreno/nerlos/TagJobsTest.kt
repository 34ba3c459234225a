/*
 * Checks the module's work with tags through Robolectric's Bluetooth shadows, from scanning and
 * connecting through alarms, the tag's button, battery and settings to closing the activity. Most
 * tests begin with connectTag and then drive the shadow gatt's connection and characteristics as a
 * real tag would.
 */
package com.ixreno.nerlos

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Intent
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TagJobsTest : AppHarness() {
    /**
     * Gives the value last written to the alert level of the given service; null means nothing was
     * written.
     */
    private fun alertLevel(gatt: BluetoothGatt, service: String) = characteristic(gatt, service, "2A06").value

    @Test
    fun scanReportsNamedTagsUntilStopped() {
        module.startScan()
        // Names are trimmed and unnamed devices are skipped: " Tag " comes back as "Tag", and
        // neither the device with no name nor the one seen after stopScan is reported.
        see("AA:BB:CC:00:00:01", " Tag ")
        see("AA:BB:CC:00:00:02", null)
        module.stopScan()
        see("AA:BB:CC:00:00:03", "Tag")
        // All the reports arrive as one FOUND_TAG_INFO event that holds a list.
        assertEquals(listOf(listOf(mapOf("id" to "aabbcc000001", "name" to "Tag"))), events(FOUND_TAG_INFO).map { (it as ReadableArray).toArrayList() })

        // A background scan reports bare ids under FOUND_TAG_BACKGROUND.
        module.startBackgroundScan()
        see("AA:BB:CC:00:00:04", "Tag")
        assertEquals(listOf("aabbcc000004"), events(FOUND_TAG_BACKGROUND))
    }

    @Test
    fun connectAndDisconnect() {
        val address = "AA:BB:CC:00:01:01"
        val gatt = connectTag(address)
        assertEquals(listOf(mapOf("id" to id(address))), events(TAG_CONNECTED).map { (it as ReadableMap).toHashMap() })

        // A ringtone set before an explicit disconnect reads as 1 afterwards.
        module.updateRingtone(id(address), 3)
        module.disconnect(id(address), true)
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(1, promise { module.getRingtone(id(address), it) }.value)
        // A late disconnect callback on the closed gatt must reach JavaScript as neither
        // TAG_DISCONNECTED nor a sound change.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        assertEquals(listOf<Any>(), events(TAG_DISCONNECTED))
        assertEquals(listOf<Any>(), events(MAIN_SOUND_STATE_CHANGE))

        // After manualStart, a device found by a classic discovery broadcast rather than a BLE
        // scan can still be connected by id, which gives it one gatt.
        module.manualStart()
        val classic = adapter.getRemoteDevice("AA:BB:CC:00:01:02")
        react.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic))
        idle()
        module.connect("aabbcc000102", true)
        assertEquals(1, shadowOf(classic).bluetoothGatts.size)
    }

    @Test
    fun aLostTagRingsThePhoneOrOnlyRaisesThePopup() {
        val address = "AA:BB:CC:00:02:01"
        val gatt = connectTag(address)
        // A lost tag sends TAG_DISCONNECTED once and, with the default settings, rings the phone.
        shadowOf(gatt).notifyDisconnection(address)
        idle()
        assertEquals(1, events(TAG_DISCONNECTED).size)
        assertEquals(true, events(MAIN_SOUND_STATE_CHANGE).last())

        module.stopAlarmOnPhone()
        // With alarm-when-silent off, the same loss raises only the popup, and the sound state
        // stays false from the stop above.
        module.setAlarmWhenSilence(false)
        shadowOf(gatt).notifyConnection(address)
        shadowOf(gatt).notifyDisconnection(address)
        idle()
        assertEquals(listOf(true), events(DISCONNECT_POPUP_TRIGGERED))
        assertEquals(false, events(MAIN_SOUND_STATE_CHANGE).last())
    }

    @Test
    fun theTagButtonTogglesThePhoneAlarmOrTriggersTheCamera() {
        val gatt = connectTag("AA:BB:CC:00:03:01")
        // Service discovery wrote the enable-notification value to the button's 2902 descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        press(gatt)
        assertEquals(true, events(MAIN_SOUND_STATE_CHANGE).last())
        // A second press stops the alarm that the first press started.
        press(gatt)
        assertEquals(false, events(MAIN_SOUND_STATE_CHANGE).last())

        val soundEvents = events(MAIN_SOUND_STATE_CHANGE).size
        // With the camera active, a press triggers the camera instead and adds no sound event.
        module.setCameraActive(true)
        press(gatt)
        assertEquals(listOf(true), events(CAMERA_TRIGGERED))
        assertEquals(soundEvents, events(MAIN_SOUND_STATE_CHANGE).size)
    }

    @Test
    fun ringTheTag() {
        val address = "AA:BB:CC:00:04:01"
        val gatt = connectTag(address)
        // alarm writes level 2 to the alert level of 1802 and stopAlarm writes 0, while the level
        // on 1803 stays unwritten.
        module.alarm(id(address))
        idle()
        assertArrayEquals(byteArrayOf(2), alertLevel(gatt, "1802"))
        module.stopAlarm(id(address))
        idle()
        assertArrayEquals(byteArrayOf(0), alertLevel(gatt, "1802"))
        assertNull(alertLevel(gatt, "1803"))
    }

    @Test
    fun tagInfoAndBattery() {
        val address = "AA:BB:CC:00:05:01"
        val gatt = connectTag(address)
        val info = promise { module.getInfo(id(address), it) }.value as ReadableMap
        assertEquals(mapOf("id" to id(address), "name" to "Tag", "connected" to true), info.toHashMap())
        // An unknown id rejects with ERROR and a message that names the id.
        assertEquals(
            ERROR to "get info of tag id: unknown fail", promise { module.getInfo("unknown", it) }.rejection
        )

        // The promise waits until the shadow delivers a read, here the value 87 read as a uint8.
        val battery = promise { module.getBattery(id(address), it) }
        characteristic(gatt, "180F", "2A19").value = byteArrayOf(87)
        shadowOf(gatt).readIncomingCharacteristic(characteristic(gatt, "180F", "2A19"))
        assertEquals(87, battery.value)
        // Once the tag is disconnected, getBattery settles at once with null.
        shadowOf(gatt).notifyDisconnection(address)
        assertTrue(promise { module.getBattery(id(address), it) }.let { it.settled && it.value == null })
    }

    @Test
    fun updateSettingsDecidesWhetherTheTagBeepsWhenLost() {
        val address = "AA:BB:CC:00:06:01"
        val gatt = connectTag(address)
        // The link loss level is 2 only when the first two flags are true and 0 otherwise: the
        // calls here give 0, 2, then 0.
        module.updateSettings(id(address), true, false, true)
        idle()
        assertArrayEquals(byteArrayOf(0), alertLevel(gatt, "1803"))
        module.updateSettings(id(address), true, true, true)
        idle()
        assertArrayEquals(byteArrayOf(2), alertLevel(gatt, "1803"))
        module.updateSettings(id(address), false, true, true)
        idle()
        assertArrayEquals(byteArrayOf(0), alertLevel(gatt, "1803"))
    }

    @Test
    fun closingTheActivityStopsTheSoundAndClosesTheTags() {
        val gatt = connectTag("AA:BB:CC:00:07:01")
        press(gatt)
        // Destroying the activity stops the ringing that the press started and closes the tag's
        // gatt.
        controller.pause().stop().destroy()
        idle()
        assertEquals(false, events(MAIN_SOUND_STATE_CHANGE).last())
        assertTrue(shadowOf(gatt).isClosed)
        // The module still accepts a connect afterwards, which makes a second gatt on the same
        // device.
        module.connect(id("AA:BB:CC:00:07:01"), true)
        assertEquals(2, shadowOf(gatt.device).bluetoothGatts.size)
    }
}
