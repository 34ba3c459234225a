/*
 * Tracks nearby Bluetooth devices and the connections opened to them, keyed by the device address
 * with colons removed and lowercased. Devices enter scannedBLEDevice from the BLE scan callback.
 * They also enter it from classic discovery broadcasts once manualStart has registered the
 * receiver. connect only succeeds for an ID already in that map, so a scan must have found the
 * device first. Later calls such as alarm, getState and getBattery act on the BLEConnection stored
 * under the same ID.
 */
package com.ixreno.nerlos.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

object BLEHelper {
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * Keyed by normalized address, so "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff"; a later sighting
     * of the same address overwrites the entry.
     */
    private val scannedBLEDevice = mutableMapOf<String, BluetoothDevice>()
    /**
     * Holds at most one connection per ID; connect skips IDs already present, and disconnect or
     * close remove them.
     */
    private val bleDeviceConnection = mutableMapOf<String, BLEConnection>()
    /**
     * Each 16-bit ID is placed into the Bluetooth base UUID, so "180F" gives
     * "0000180F-0000-1000-8000-00805f9b34fb"; a result that matches any one filter is reported.
     */
    private val filters = mutableListOf(Battery_Service_UUID_String, Alert_Service_UUID_String, Button_Service_UUID_String).map { id ->
        ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000XXXX-0000-1000-8000-00805f9b34fb".replace("XXXX", id))).build()
    }
    private val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

    /**
     * Set by startBackgroundScan and never cleared in this object, so it keeps receiving addresses
     * after stopScan.
     */
    private var foundCallback : ((String)->Unit)? = null
    private var foundInfoCallback : ((Pair<String, String>)->Unit)? = null

    /**
     * Stops every connection and forgets it, so a later connect for the same ID connects again.
     */
    fun close(){
        bleDeviceConnection.forEach{ it.value.stop() }
        bleDeviceConnection.clear()
    }


    /**
     * Without this registration, the classic discovery started by startBackgroundScan adds nothing
     * to scannedBLEDevice; a failed registration is only printed.
     */
    fun manualStart(context : Context){
        try {
            val filter = IntentFilter()
            filter.addAction(BluetoothDevice.ACTION_FOUND)
            context.registerReceiver(bleReceiver, filter)
        }
        catch (e:Exception){
            e.printStackTrace()
        }
    }

    private val bleReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent==null) return
            val action = intent.action ?: return
            when{
                BluetoothDevice.ACTION_FOUND.equals(action, ignoreCase = true) -> {
                    val device : BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    if(device!=null){
                        val address = device.address.replace(":", "").lowercase()
                        scannedBLEDevice[address] = device
                    }
                }else ->{
                    //Do nothing
                }
            }
        }

    }


    private val scanCallback = object : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            if(result!=null) {
                val device = result.device
                if (device != null) {
                    val address = device.address.replace(":", "").lowercase()
                    val name = device.name
                    // Devices without a name are neither stored nor reported, so connect cannot
                    // find them by ID.
                    if(name!=null) {
                        scannedBLEDevice[address] = device
                        foundCallback?.invoke(address)
                        foundInfoCallback?.invoke(Pair(address, name.trim()))
                    }
                }
            }
        }
    }
    fun startBackgroundScan(foundCallback : (String)->Unit){
        this.foundCallback = foundCallback
        adapter?.startDiscovery()
        adapter?.bluetoothLeScanner?.startScan(filters,settings,scanCallback)

    }
    fun startScan(callback : (Pair<String,String>)->Unit){
        // Clears any earlier info callback before the new one is installed.
        stopScan()
        this.foundInfoCallback = callback
        adapter?.bluetoothLeScanner?.startScan(filters,settings,scanCallback)
    }

    fun stopScan(){
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        foundInfoCallback=null
        // Scanning resumes with foundInfoCallback cleared, so foundCallback keeps getting results.
        adapter?.bluetoothLeScanner?.startScan(filters,settings,scanCallback)
    }
    fun connect(context : Context, id : String){
        val oldConnection = bleDeviceConnection[id]
        // A second connect for an already-connected ID is ignored, and the existing connection is
        // kept.
        if(oldConnection!=null) return
        // If no scan has seen the ID, the callback gets null and no connection is stored.
        getDevice(id = id){
            device ->
            if(device!=null){
                val connection = BLEConnection(context, device)
                bleDeviceConnection[id] = connection
            }
        }
    }
    fun disconnect(id: String){
        val connection = bleDeviceConnection[id]
        connection?.let {
            it.stop()
            bleDeviceConnection.remove(id)
        }
    }
    fun getState(id:String, callback: (BLEDeviceState?)->Unit){
        val connection = bleDeviceConnection[id]
        // An ID with no connection gets a null state rather than an error, the same pattern
        // getBattery uses.
        if(connection==null){
            callback(null)
            return
        }
        connection.getState{
            callback(it)
        }
    }
    fun alarm(id: String){
        // The connection is looked up only when the posted block runs on the main thread, so a
        // disconnect that runs before it turns this call into a no-op.
        Handler(Looper.getMainLooper()).post {
            bleDeviceConnection[id]?.alarm()
        }

    }
    fun stopAlarm(id: String){
        Handler(Looper.getMainLooper()).post {
            bleDeviceConnection[id]?.stopAlarm()
        }
    }
    fun mute(tagId: String) {
        Handler(Looper.getMainLooper()).post {
            bleDeviceConnection[tagId]?.mute()
        }
    }
    fun unmute(tagId: String) {
        Handler(Looper.getMainLooper()).post {
            bleDeviceConnection[tagId]?.unmute()
        }
    }

    fun getBattery(tagId: String, callback: ((Int?) -> Unit)) {
        val connection = bleDeviceConnection[tagId]
        if(connection==null){
            callback(null)
            return
        }
        connection.getBattery{
            callback(it)
        }
    }

    /**
     * Looks up the map at once and invokes the callback immediately with the stored device, or
     * null if none is stored.
     */
    private fun getDevice(id : String, callback: (BluetoothDevice?)->Unit){
        callback(scannedBLEDevice[id])
    }

}
