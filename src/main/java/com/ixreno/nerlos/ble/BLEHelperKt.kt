@file:JvmName("BLEHelperKt")

package com.ixreno.nerlos.ble

/** 스캔 필터 **/
const val Battery_Service_UUID_String = "180F" // Battery Service
/**
 * BLEHelper inserts these four-digit values into the Bluetooth base UUID.
 */
const val Alert_Service_UUID_String = "1802" // Alert Service
const val Button_Service_UUID_String = "FFE0"
