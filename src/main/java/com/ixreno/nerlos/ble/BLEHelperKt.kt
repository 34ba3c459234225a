@file:JvmName("BLEHelperKt")

package com.ixreno.nerlos.ble

/** 스캔 필터 **/
const val Service_UUID_String_1 = "180F" // Battery Service
/**
 * BLEHelper inserts these four-digit values into the Bluetooth base UUID.
 */
const val Service_UUID_String_2 = "1802" // Alert Service
const val Service_UUID_String_3 = "FFE0"
