/*
 * Bridges JavaScript to BLEHelper, AudioHelper, WifiManager, GalleryHelper, NotificationHelper and
 * Firebase analytics, and turns in-process broadcasts back into JavaScript device events. Calls
 * from JavaScript arrive through the @ReactMethod functions and mostly forward to a helper.
 * Results return through a Promise or, for scans, through callbacks that emit events. The other
 * way, the receiver registered at construction turns local broadcasts into emitted events,
 * notifications and alarm actions; these include the AUDIO_STARTED, AUDIO_STOPPED and
 * DISCONNECT_POPUP_TRIGGERED broadcasts that AudioHelper sends. The availableTags map is shared by
 * both directions: connect and disconnect write it, and the receiver reads it to decide which tag
 * broadcasts to act on.
 */
package com.ixreno.nerlos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixreno.nerlos.audio.AudioHelper
import com.ixreno.nerlos.ble.BLEHelper
import com.ixreno.nerlos.gallery.GalleryHelper
import com.ixreno.nerlos.notification.NotificationHelper
import com.ixreno.nerlos.wifi.WifiManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.system.exitProcess

/**
 * Each constant's value equals its name, but the receiver and getConstants below spell the same
 * strings as literals, so changing a value here does not change them.
 */
const val TAG_NOTIFY = "TAG_NOTIFY"
const val CAMERA_TRIGGERED = "CAMERA_TRIGGERED"
const val TAG_DISCONNECTED = "TAG_DISCONNECTED"
const val TAG_CONNECTING = "TAG_CONNECTING"
const val TAG_CONNECTED = "TAG_CONNECTED"
const val ERROR = "ERROR"
const val REQUEST_CHECK_FRIEND_TAG = "REQUEST_CHECK_FRIEND_TAG"
const val FOUND_TAG_INFO = "FOUND_TAG_INFO"

const val FOUND_TAG_BACKGROUND = "FOUND_TAG_BACKGROUND"
const val WIFI_STATUS = "WIFI_STATUS"
const val DEEP_LINK_COME = "DEEP_LINK_COME"
const val DISCONNECT_POPUP_TRIGGERED = "DISCONNECT_POPUP_TRIGGERED"

const val MAIN_SOUND_STATE_CHANGE = "MAIN_SOUND_STATE_CHANGE"

class TagModule(private val context: ReactContext) : ReactContextBaseJavaModule() {
    /**
     * Set from JavaScript by setCameraActive; while true, a tag button press is forwarded as
     * CAMERA_TRIGGERED instead of toggling the phone alarm.
     */
    private var isCameraActive = false
    /**
     * Obtained on the first logging call, not when the module is built.
     */
    private val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(context)
    }

    /**
     * Only ids whose value is true get their connect, disconnect and notify broadcasts handled;
     * connect stores the flag it is given and disconnect stores false, so a tag connected with
     * addToWishList false is ignored by the receiver.
     */
    private val availableTags = mutableMapOf<String, Boolean>() // id,wishListMode

    private var alarmOnSilence: Boolean = true
    /**
     * Checked by showNotification; JavaScript toggles it through setNotificationEnabled.
     */
    private var notificationEnable: Boolean = true

    /**
     * Handles each broadcast in two passes: the first reacts to actions that need no tag id (audio
     * state, popup, deep link, Wi-Fi status), the second only to tag actions whose id is in the
     * allowed set.
     */
    private val lReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.action?.let {
                when (it) {
                    "AUDIO_STARTED" -> {
                        // AudioHelper broadcasts this once an alarm is sounding; the event value
                        // true tells JavaScript the phone alarm is on.
                        showNotification()
                        sendEvent("MAIN_SOUND_STATE_CHANGE", true)
                    }

                    "AUDIO_STOPPED" -> {
                        sendEvent("MAIN_SOUND_STATE_CHANGE", false)
                    }

                    "AUDIO_FINISH" -> {
                        AudioHelper.stop(this@TagModule.context)
                    }

                    "DISCONNECT_POPUP_TRIGGERED" -> {
                        // AudioHelper sends this in place of sound when alarms on silence are off,
                        // so the user still gets a notification and JavaScript still hears of the
                        // disconnect.
                        showNotification()
                        sendEvent("DISCONNECT_POPUP_TRIGGERED", true)
                    }

                    "DEEP_LINK_COME" -> intent.getStringExtra("ID")?.let { friendTagId ->
                        sendEvent("REQUEST_CHECK_FRIEND_TAG", friendTagId)
                    }

                    "WIFI_STATUS" -> sendEvent(
                        "WIFI_STATUS", if (intent.getBooleanExtra("WIFI_STATUS", false)) 1 else 0
                    )
                }

                // Reached for every action, the audio ones included; broadcasts without an "id"
                // extra stop here, and a deep link's id travels in the separate "ID" extra
                // instead.
                val id: String = intent.getStringExtra("id") ?: return
                // A missing entry and a false entry both drop the broadcast; after disconnect("A",
                // false), a late TAG_DISCONNECTED for A is ignored and starts no alarm.
                if (availableTags[id] != true) return
                Log.d("DEVLOG", "receive: $it")
                when (it) {
                    "TAG_DISCONNECTED" -> {
                        sendEvent("TAG_DISCONNECTED", mapOf("id" to id))
                        // Queues or plays the phone alarm through AudioHelper.addPendingAlarm,
                        // depending on WifiManager state.
                        handleTagDisconnected(id)
                        FALog(id, "TAG_DISCONNECTED")
                    }

                    "TAG_CONNECTED" -> {
                        sendEvent("TAG_CONNECTED", mapOf("id" to id))
                        // Cancels any alarm still queued for this tag.
                        handleTagConnected(id)
                        FALog(id, "TAG_CONNECTED")
                    }

                    "TAG_NOTIFY" -> {
                        // A tag button press toggles the phone alarm: one press plays this tag's
                        // ringtone and the next stops whatever is playing; with the camera active
                        // the press goes to JavaScript instead.
                        if (isCameraActive) {
                            sendEvent("CAMERA_TRIGGERED", true)
                        } else {
                            if (AudioHelper.isPlaying) {
                                AudioHelper.stop(this@TagModule.context)
                            } else {
                                // Plays nothing when the tag's saved ringtone index is negative,
                                // which marks it muted.
                                AudioHelper.play(this@TagModule.context, id)
                            }
                        }
                        FALog(id, "TAG_NOTIFY")
                    }

                }
            }
        }
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this process through the same
     * manager reach the receiver.
     */
    init {
        LocalBroadcastManager.getInstance(context).run {
            registerReceiver(lReceiver, IntentFilter().apply {
                addAction("TAG_DISCONNECTED")
                addAction("TAG_CONNECTED")
                addAction("TAG_CONNECTING")
                addAction("TAG_NOTIFY")
                addAction("AUDIO_FINISH")
                addAction("AUDIO_STARTED")
                addAction("AUDIO_STOPPED")
                addAction("WIFI_STATUS")
                addAction("DEEP_LINK_COME")
                addAction("DISCONNECT_POPUP_TRIGGERED")
            })
        }
        // Creates the notification channel up front so that showNotification can post to it later.
        NotificationHelper.initNotificationChannel(context)
    }

    override fun getName(): String {
        return "TagModule"
    }

    /**
     * Lets JavaScript read these event names as module constants; each one maps to itself.
     */
    override fun getConstants(): MutableMap<String, Any> {
        return mutableMapOf(
            "FOUND_TAG_INFO" to "FOUND_TAG_INFO",
            "FOUND_TAG_BACKGROUND" to "FOUND_TAG_BACKGROUND",
            "TAG_DISCONNECTED" to "TAG_DISCONNECTED",
            "TAG_CONNECTED" to "TAG_CONNECTED",
            "MAIN_SOUND_STATE_CHANGE" to "MAIN_SOUND_STATE_CHANGE",
            "CAMERA_TRIGGERED" to "CAMERA_TRIGGERED",
            "WIFI_STATUS" to "WIFI_STATUS",
            "REQUEST_CHECK_FRIEND_TAG" to "REQUEST_CHECK_FRIEND_TAG",
            "DISCONNECT_POPUP_TRIGGERED" to "DISCONNECT_POPUP_TRIGGERED"
        )
    }

    /**
     * Overloads are chosen by static type: a Map<String, Any> argument takes the map overload and
     * a List of maps takes the array one, so only other values are emitted unconverted.
     */
    private fun sendEvent(eventName: String, value: Any) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, value)
    }

    /**
     * Converts through toReadableMap, which drops values that are not String, Int, Double, Boolean
     * or bridge maps and arrays.
     */
    private fun sendEvent(eventName: String, params: Map<String, Any>) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params.toReadableMap())
    }

    private fun sendEvent(
        eventName: String,
        params: List<Map<String, Any>>
    ) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, Arguments.createArray().apply {
                params.forEach { pushMap(it.toReadableMap()) }
            })
    }

    /**
     * Posts the notification_description string through NotificationHelper unless JavaScript has
     * turned notifications off.
     */
    fun showNotification() {
        if (!notificationEnable) return

        val description = context.getString(R.string.notification_description)
        NotificationHelper.showNotification(context, description)
    }

    /**
     * Each found tag is emitted as a one-element array holding the callback's first value as id
     * and its second as name.
     */
    @ReactMethod
    fun startScan() {
        BLEHelper.startScan {
            sendEvent(
                "FOUND_TAG_INFO",
                listOf(mapOf("id" to it.first, "name" to it.second))
            )
        }
    }

    @ReactMethod
    fun stopScan() {
        BLEHelper.stopScan()
    }

    /**
     * Stores the flag before connecting so that broadcasts for this id pass the receiver's filter
     * as soon as they arrive.
     */
    @ReactMethod
    fun connect(tagId: String, addToWishList: Boolean) {
        availableTags[tagId] = addToWishList
        BLEHelper.connect(context.applicationContext, tagId)
    }

    /**
     * Stores false so later broadcasts for the tag are ignored, and drops any queued alarm; with
     * shouldDelete, the tag's saved ringtone and mute value is removed as well.
     */
    @ReactMethod
    fun disconnect(tagId: String, shouldDelete: Boolean) {
        if (shouldDelete) AudioHelper.deleteSettings(context, tagId)
        availableTags[tagId] = false
        BLEHelper.disconnect(tagId)
        AudioHelper.removePendingAlarm(tagId)
    }

    @ReactMethod
    fun alarm(tagId: String) {
        Log.d("DEVLOG", "start alarm")
        BLEHelper.alarm(tagId)
    }

    @ReactMethod
    fun stopAlarm(tagId: String) {
        Log.d("DEVLOG", "stop alarm")
        BLEHelper.stopAlarm(tagId)
    }

    /**
     * Rejects with code ERROR when BLEHelper hands back null.
     */
    @ReactMethod
    fun getInfo(tagId: String, promise: Promise) {
        BLEHelper.getState(tagId) {
            if (it != null) promise.resolve(it.toReactMap())
            else promise.reject("ERROR", "get info of tag id: $tagId fail")
        }
    }

    @ReactMethod
    fun manualStart() {
        BLEHelper.manualStart(context.applicationContext)
        WifiManager.config(context)
    }

    /**
     * Turning off the disconnect alarm mutes both the tag and the phone, whatever the other two
     * flags say. On the phone side, muting flips the sign of the saved ringtone index: with 2
     * saved, alarmOnPhone false stores -2 and alarmOnPhone true stores 2 again.
     */
    @ReactMethod
    fun updateSettings(tagId: String, alarmWhenDisconnect: Boolean, alarmOnTag: Boolean, alarmOnPhone: Boolean) {
        Log.d("DEVLOG", "$alarmWhenDisconnect/$alarmOnTag/$alarmOnPhone")
        if (alarmWhenDisconnect) {
            if (alarmOnTag) BLEHelper.unmute(tagId) else BLEHelper.mute(tagId)
            if (alarmOnPhone) AudioHelper.unmute(context, tagId) else AudioHelper.mute(context, tagId)
        } else {
            BLEHelper.mute(tagId)
            AudioHelper.mute(context, tagId)
        }
    }

    @ReactMethod
    fun updateRingtone(tagId: String, songIndex: Int) {
        AudioHelper.updateSoundForId(context, tagId, songIndex)
    }

    /**
     * Resolves with the signed saved index, defaulting to 1; a value such as -3 means ringtone 3
     * while muted.
     */
    @ReactMethod
    fun getRingtone(tagId: String, promise: Promise) {
        promise.resolve(AudioHelper.indexSongOf(context, tagId))
    }

    /**
     * Indices outside 1 to 3 preview the first ringtone.
     */
    @ReactMethod
    fun previewSong(songIndex: Int) {
        AudioHelper.preview(context, songIndex)
    }

    @ReactMethod
    fun stopPreviewSong() {
        AudioHelper.stopPreview(context)
    }

    @ReactMethod
    @Suppress("unused")
    fun stopAlarmOnPhone() {
        AudioHelper.stop(context)
    }

    /**
     * Finishes the current activity if there is one, then ends the process with status 0 either
     * way.
     */
    @ReactMethod
    fun exitApp() {
        context.currentActivity?.finish()
        exitProcess(0)
    }

    /**
     * Brings up the home screen; the app keeps running in the background.
     */
    @ReactMethod
    fun pressHome() {
        context.currentActivity?.run {
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startActivity(startMain)
        }
    }

    @ReactMethod
    fun setCameraActive(isActive: Boolean) {
        isCameraActive = isActive
    }

    /**
     * The receiver also calls this for tag events; it logs a view-item event with the tag id as
     * item id and the event name as item name.
     */
    @ReactMethod
    fun FALog(tagId: String, eventName: String) {
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, tagId)
            putString(FirebaseAnalytics.Param.ITEM_NAME, eventName)
        })
    }

    /**
     * Logs the event under the caller's name, with the map's entries converted to bundle extras.
     */
    @ReactMethod
    fun FATrackEvent(event: String, params: ReadableMap) {
        firebaseAnalytics.logEvent(event, Arguments.toBundle(params))
    }

    @ReactMethod
    fun FATrackScreen(screen: String) {
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, screen)
        })
    }

    @ReactMethod
    fun FATrackUser(userId: String, userEmail: String) {
        firebaseAnalytics.setUserId(userId)
        firebaseAnalytics.setUserProperty("email", userEmail)
    }

    /**
     * Uses the same 1 or 0 encoding as the WIFI_STATUS event.
     */
    @ReactMethod
    @Suppress("unused")
    fun getWifiStatus(promise: Promise) {
        promise.resolve(if (WifiManager.isConnected(context)) 1 else 0)
    }

    /**
     * The flag set here decides, in AudioHelper.addPendingAlarm, whether a disconnect alarm is
     * queued and whether it plays at once.
     */
    @ReactMethod
    @Suppress("unused")
    fun setWifiCover(enable: Boolean) {
        WifiManager.setActive(context, enable)
    }

    /**
     * Forgets every queued disconnect alarm.
     */
    @ReactMethod
    @Suppress("unused")
    fun logout() {
        AudioHelper.clearPendingAlarm()
    }

    @ReactMethod
    @Suppress("unused")
    fun startBackgroundScan() {
        BLEHelper.startBackgroundScan {
            sendEvent("FOUND_TAG_BACKGROUND", it)
        }
    }

    /**
     * Builds a short dynamic link whose target carries the tag id as its tagId query value, and
     * resolves with that short link when the build succeeds; failures are logged.
     */
    @ReactMethod
    @Suppress("unused")
    fun getShareUrl(id: String, promise: Promise) {
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse("https://share.example/sharetag?tagId=$id"))
            .setDomainUriPrefix("https://share.example")
            .buildShortDynamicLink()
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    it.result?.let { result -> promise.resolve("${result.shortLink}") }
                }
            }
            .addOnFailureListener {
                it.printStackTrace()
                Log.d("DEVLOG", it.toString())
            }
    }

    /**
     * Reads the dynamic link from the current activity's launch intent and resolves with
     * everything after the last "tagId=", so a link ending in "?tagId=abc" gives "abc". With no
     * link, or when the lookup fails, it resolves null.
     */
    @ReactMethod
    @Suppress("unused")
    fun getFriendSharedTag(promise: Promise) {
        context.currentActivity?.intent?.let { intent ->
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener { pendingData ->
                    val deepLink = pendingData?.link ?: run {
                        promise.resolve(null)
                        return@addOnSuccessListener
                    }
                    promise.resolve(deepLink.toString().split("tagId=").last())
                }
                .addOnFailureListener {
                    promise.resolve(null)
                }
        }
    }

    /**
     * While false, AudioHelper.play broadcasts DISCONNECT_POPUP_TRIGGERED instead of sounding the
     * alarm.
     */
    @ReactMethod
    @Suppress("unused")
    fun setAlarmWhenSilence(value: Boolean) {
        alarmOnSilence = value
        AudioHelper.setAlarmOnSilence(alarmOnSilence)
    }

    @ReactMethod
    @Suppress("unused")
    fun getBattery(tagId: String, promise: Promise) {
        BLEHelper.getBattery(tagId) {
            promise.resolve(it)
        }
    }

    @ReactMethod
    @Suppress("unused")
    fun setNotificationEnabled(enable: Boolean) {
        notificationEnable = enable
    }

    @ReactMethod
    @Suppress("unused")
    fun isGalleryOpenable(promise: Promise) {
        promise.resolve(GalleryHelper.isOpenable(context))
    }

    @ReactMethod
    @Suppress("unused")
    fun openGallery() {
        GalleryHelper.openGallery(context)
    }

    /**
     * Window flags must change on the UI thread, and bridge methods are not called on it, hence
     * runOnUiThread; with no current activity nothing happens.
     */
    @ReactMethod
    @Suppress("unused")
    fun keepAwake() {
        context.currentActivity?.run {
            runOnUiThread {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    @ReactMethod
    @Suppress("unused")
    fun releaseAwake() {
        context.currentActivity?.run {
            runOnUiThread {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * Only the last path segment of uri is used, looked up in the app's cache directory, so
     * ".../images/photo.jpg" reads cacheDir/photo.jpg. The whole file is read into memory in 8 KB
     * chunks and resolved as one Base64 string with no line breaks.
     */
    @ReactMethod
    fun getBase64Content(uri: String, promise: Promise) {
        return try {
            val fileName = uri.split("/").last()
            val file = File(context.cacheDir, fileName)
            if (!file.exists()) {
                promise.reject("Error", "file not found 2")
                return
            }

            val data = ByteArray(8192)
            val bao = ByteArrayOutputStream()
            var nRead: Int
            val inputStream = FileInputStream(file)
            try {
                while (inputStream.read(data).also { nRead = it } != -1) {
                    bao.write(data, 0, nRead)
                }
            } catch (e: IOException) {
                // A read error keeps the bytes gathered so far, and those are still encoded and
                // resolved below.
                e.printStackTrace()
            }

            promise.resolve(Base64.encodeToString(bao.toByteArray(), Base64.NO_WRAP))
        } catch (e: Exception) {
            // Any other failure, such as the file failing to open, rejects.
            promise.reject("Error", "file not found 1")
        }
    }

    private fun handleTagDisconnected(id: String) {
        AudioHelper.addPendingAlarm(context, id)
    }

    private fun handleTagConnected(id: String) {
        AudioHelper.removePendingAlarm(id)
    }

}
