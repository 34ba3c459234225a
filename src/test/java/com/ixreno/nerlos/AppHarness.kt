/*
 * Shared Robolectric setup: each test gets a fresh activity, its React context and TagModule, and
 * helpers that run the main looper, read events sent to JavaScript, wait on promises and make the
 * Bluetooth shadows behave as tags. Tests subclass AppHarness; launch runs before each test and
 * close after it.
 */
package com.ixreno.nerlos

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactContext
import com.ixreno.nerlos.ble.BLEHelper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.UUID

/**
 * Starts the app as Android does (manifest, MainApplication, MainActivity) and takes TagModule from
 * the React context as JavaScript would. Robolectric's Bluetooth shadows play the tags.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var react: ReactContext
    lateinit var module: TagModule

    /**
     * Runs before each test; the reflection below empties LocalBroadcastManager's static instance,
     * so the next getInstance call builds a new one with no receivers.
     */
    @Before
    fun launch() {
        // A new process: the modules of earlier tests no longer hear local broadcasts.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // setup takes the activity through create, start and resume, and the React context is
        // expected to exist after that.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val host = (controller.get().application as ReactApplication).getReactNativeHost()
        // The !! makes a test fail at once if the context or the module is not there.
        react = host.reactInstanceManager.currentReactContext!!
        module = react.getNativeModule(TagModule::class.java)!!
    }

    /** The objects behind the module outlive a test: their switches are set back. */
    @After
    fun close() {
        // These put the switches back to Wi-Fi cover off and alarm-when-silent on, which the tag
        // tests expect without setting them; logout drops tags and waiting alarms, as
        // PhoneJobsTest checks.
        module.setWifiCover(false)
        module.setAlarmWhenSilence(true)
        module.logout()
        // A test may already have destroyed the activity, as
        // closingTheActivityStopsTheSoundAndClosesTheTags does, so a second destroy is skipped.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * Runs the tasks queued on the main looper, where local broadcasts and network callbacks are
     * delivered; tests call it before checking what those produce.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Keeps the second element of each jsEvents entry whose first element is the given name, in
     * list order.
     */
    fun events(name: String) = react.jsEvents.filter { it.first == name }.map { it.second }

    /**
     * Calls the method with a new PromiseImpl and then idles, so a result settled from a looper
     * task is in place when the test reads it.
     */
    fun promise(call: (Promise) -> Unit) = PromiseImpl().also { call(it); idle() }

    /**
     * Places a 16-bit Bluetooth id into the Bluetooth base UUID, as BLEConnection's uuid does, so
     * "2A19" gives 00002A19-0000-1000-8000-00805f9b34fb.
     */
    fun uuid(id: String): UUID = UUID.fromString("0000$id-0000-1000-8000-00805f9b34fb")

    /**
     * Tag ids are the address without colons in lower case, as in BLEConnection:
     * "AA:BB:CC:00:00:01" becomes "aabbcc000001".
     */
    fun id(address: String) = address.replace(":", "").lowercase()

    /**
     * Reads BLEHelper's private adapter by reflection, so scans and devices shadowed here belong
     * to the adapter the app uses.
     */
    val adapter: BluetoothAdapter
        get() = BLEHelper.javaClass.getDeclaredField("adapter").apply { isAccessible = true }.get(BLEHelper) as BluetoothAdapter

    /** A tag advertising nearby, handed to every running scan. */
    fun see(address: String, name: String?): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // Each callback registered with the shadow scanner gets the device as a match with no scan
        // record, RSSI -50 and timestamp 0; a null name lets tests check unnamed devices.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0))
        }
        return device
    }

    /** Scans, connects through the module, and lets the tag answer with its services. */
    fun connectTag(address: String): BluetoothGatt {
        module.startScan()
        val device = see(address, "Tag")
        // connect is expected to call connectGatt on the device, and that creates the shadow gatt
        // that is picked up next.
        module.connect(id(address), true)
        // last() takes the newest gatt, because a device connected before still holds its earlier
        // ones.
        val gatt = shadowOf(device).bluetoothGatts.last()
        // The button characteristic gets a 2902 descriptor so that service discovery can write the
        // enable-notification value to it; 1802 and 1803 each get an alert level, and 180F a
        // battery level.
        val button = BluetoothGattCharacteristic(uuid("FFE1"), PROPERTY_NOTIFY, 0)
        button.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        mapOf("FFE0" to button,
            "1802" to BluetoothGattCharacteristic(uuid("2A06"), PROPERTY_WRITE, 0),
            "1803" to BluetoothGattCharacteristic(uuid("2A06"), PROPERTY_WRITE, 0),
            "180F" to BluetoothGattCharacteristic(uuid("2A19"), PROPERTY_READ, 0)
        ).forEach { (service, characteristic) ->
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid(service), 0).apply { addCharacteristic(characteristic) })
        }
        // Reporting the connection makes BLEConnection send TAG_CONNECTED and start discovery,
        // which finds the services added above; idle then delivers the broadcasts.
        shadowOf(gatt).notifyConnection(address)
        idle()
        return gatt
    }

    /**
     * If a service was never discovered, getService returns null and this call fails with an
     * exception.
     */
    fun characteristic(gatt: BluetoothGatt, service: String, id: String): BluetoothGattCharacteristic =
        gatt.getService(uuid(service)).getCharacteristic(uuid(id))

    /**
     * Calls the deprecated two-argument onCharacteristicChanged directly, the overload
     * BLEConnection overrides, as a button notification from the tag would.
     */
    fun press(gatt: BluetoothGatt) {
        @Suppress("DEPRECATION")
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic(gatt, "FFE0", "FFE1"))
        idle()
    }
}
