package com.ixreno.nerlos.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixreno.nerlos.TAG_CONNECTED
import com.ixreno.nerlos.TAG_CONNECTING
import com.ixreno.nerlos.TAG_DISCONNECTED
import com.ixreno.nerlos.TAG_NOTIFY
import java.util.UUID

const val Link_Loss_Service_UUID_String = "1803"
const val Button_UUID_String = "FFE1"
const val Alert_Level_UUID_String = "2A06"
const val Battery_Level_UUID_String = "2A19"
const val Client_Config_UUID_String = "2902"

/**
 * One tag's GATT connection. It comes back by itself when the tag returns in range, and each
 * change is sent as a local broadcast with the tag's id: TAG_CONNECTING, TAG_CONNECTED,
 * TAG_DISCONNECTED, and TAG_NOTIFY for a press of the tag's button.
 */
class BLEConnection(private val context: Context, private val device: BluetoothDevice) {
    private val id = device.address.replace(":", "").lowercase()
    private var connected = false
    private var batteryCallback: ((Int?) -> Unit)? = null

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            connected = newState == BluetoothProfile.STATE_CONNECTED
            if (connected) {
                send(TAG_CONNECTED)
                gatt.discoverServices()
            } else {
                send(TAG_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val button = characteristic(Button_Service_UUID_String, Button_UUID_String) ?: return
            gatt.setCharacteristicNotification(button, true)
            button.getDescriptor(uuid(Client_Config_UUID_String))?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(it)
            }
        }

        // The older callbacks: Android 13 and later pass theirs on to these.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == uuid(Button_UUID_String)) send(TAG_NOTIFY)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid != uuid(Battery_Level_UUID_String)) return
            val level = if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
            } else null
            batteryCallback?.invoke(level)
            batteryCallback = null
        }
    }

    init {
        send(TAG_CONNECTING)
    }

    private val gatt: BluetoothGatt? = device.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE)

    /** Closing also ends the link, and no disconnect event follows. */
    fun stop() {
        connected = false
        gatt?.close()
    }

    fun getState(callback: (BLEDeviceState) -> Unit) {
        callback(BLEDeviceState(id, device.name.orEmpty(), connected))
    }

    // Alert levels: 0 none, 2 high.
    fun alarm() = writeAlertLevel(Alert_Service_UUID_String, 2)

    fun stopAlarm() = writeAlertLevel(Alert_Service_UUID_String, 0)

    /** The link loss level decides whether the tag itself beeps when the link is lost. */
    fun mute() = writeAlertLevel(Link_Loss_Service_UUID_String, 0)

    fun unmute() = writeAlertLevel(Link_Loss_Service_UUID_String, 2)

    /** Gets null when the tag is not connected or the read fails. */
    fun getBattery(callback: (Int?) -> Unit) {
        val battery = characteristic(Battery_Service_UUID_String, Battery_Level_UUID_String)
        if (!connected || battery == null) {
            callback(null)
            return
        }
        batteryCallback = callback
        gatt?.readCharacteristic(battery)
    }

    private fun writeAlertLevel(service: String, level: Int) {
        val alertLevel = characteristic(service, Alert_Level_UUID_String) ?: return
        alertLevel.value = byteArrayOf(level.toByte())
        gatt?.writeCharacteristic(alertLevel)
    }

    private fun characteristic(service: String, characteristic: String): BluetoothGattCharacteristic? {
        return gatt?.getService(uuid(service))?.getCharacteristic(uuid(characteristic))
    }

    private fun send(action: String) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(action).putExtra("id", id))
    }

    private fun uuid(id: String) = UUID.fromString("0000XXXX-0000-1000-8000-00805f9b34fb".replace("XXXX", id))
}
