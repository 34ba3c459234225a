// Stand-in for React Native's device event emitter: ReactContext hands each event to its
// JavaScript side.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
