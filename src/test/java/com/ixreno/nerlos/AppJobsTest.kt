/*
 * Checks the module's jobs that need no tag: its registration, ringtone values, volume handling
 * for preview and the phone alarm, share links, analytics, screen and app controls, file reading
 * and map conversion. Each test starts from AppHarness's fresh module and reads results through
 * promise and events.
 */
package com.ixreno.nerlos

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Arguments
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.Permission

class AppJobsTest : AppHarness() {
    /**
     * The music stream is the one that preview and the phone alarm raise and later restore.
     */
    private val audio get() = react.getSystemService(AudioManager::class.java)!!

    private fun musicVolume() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

    /**
     * Turns a Bundle into a map so that analytics parameters can be compared with plain maps.
     */
    private fun Bundle.asMap() = keySet().associateWith { get(it) }

    @Test
    fun startRegistersTheModuleWithItsEventNames() {
        assertEquals("TagModule", module.getName())
        // Nine constants, each an event name mapped to itself, so JavaScript can use the keys as
        // event names.
        assertEquals(9, module.getConstants().size)
        module.getConstants().forEach { (name, value) -> assertEquals(name, value) }
    }

    @Test
    fun ringtoneKeepsTheMuteSignThatUpdateSettingsSets() {
        // The ringtone reads back negative unless both the first flag and the last flag are true:
        // 2 comes back as -2, then 2, then -2.
        module.updateSettings("t1", true, true, false)
        module.updateRingtone("t1", 2)
        assertEquals(-2, promise { module.getRingtone("t1", it) }.value)
        module.updateSettings("t1", true, true, true)
        assertEquals(2, promise { module.getRingtone("t1", it) }.value)
        module.updateSettings("t1", false, true, true)
        assertEquals(-2, promise { module.getRingtone("t1", it) }.value)
    }

    @Test
    fun previewRaisesTheMusicVolumeAndItsStopRestoresIt() {
        // Volume 3 is set first so that the restore can be told apart from the maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        module.previewSong(2)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), musicVolume())
        module.stopPreviewSong()
        assertEquals(3, musicVolume())
    }

    @Test
    fun stopAlarmOnPhoneStopsTheSoundAndRestoresTheVolume() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
        module.connect("t2", true)
        // The TAG_NOTIFY is sent by hand, as BLEConnection would send it for a button press, for
        // the id just connected.
        LocalBroadcastManager.getInstance(react)
            .sendBroadcast(Intent(TAG_NOTIFY).putExtra("id", "t2"))
        idle()
        assertEquals(true, events(MAIN_SOUND_STATE_CHANGE).last())
        module.stopAlarmOnPhone()
        idle()
        assertEquals(false, events(MAIN_SOUND_STATE_CHANGE).last())
        // Volume 4, set before the ringing, must be back after the stop.
        assertEquals(4, musicVolume())
    }

    @Test
    fun aSharedLinkGivesBackTheTagId() {
        // The share URL wraps an encoded inner link that ends with the tag id.
        val url = promise { module.getShareUrl("aabbcc", it) }.value as String
        assertEquals("https://share.example/?link=https%3A%2F%2Fshare.example%2Fsharetag%3FtagId%3Daabbcc", url)

        // A link that arrives at the running activity reaches JavaScript as
        // REQUEST_CHECK_FRIEND_TAG with the id.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        idle()
        assertEquals(listOf("aabbcc"), events(REQUEST_CHECK_FRIEND_TAG))

        // getFriendSharedTag is expected to reflect the link that launched an activity: this
        // activity began with ACTION_MAIN, so it settles with null, while the one launched with
        // the link gives the id.
        val noLink = promise { module.getFriendSharedTag(it) }
        assertTrue(noLink.settled && noLink.value == null)
        val friend = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup()
        assertEquals("aabbcc", promise { module.getFriendSharedTag(it) }.value)
        friend.pause().stop().destroy()
    }

    @Test
    fun analyticsCallsReachFirebase() {
        module.FALog("t1", TAG_NOTIFY)
        module.FATrackEvent("buy", Arguments.createMap().apply { putString("plan", "pro"); putInt("count", 2) })
        module.FATrackScreen("Home")
        module.FATrackUser("u1", "u1@example.com")
        // calls records each analytics call as a list of method name and arguments; the last five
        // must match in order, because FATrackUser makes two calls.
        val calls = FirebaseAnalytics.getInstance(react).calls.takeLast(5).map { call ->
            call.map { if (it is Bundle) it.asMap() else it }
        }
        assertEquals(
            listOf(
                listOf("logEvent", "view_item", mapOf("item_id" to "t1", "item_name" to TAG_NOTIFY)),
                listOf("logEvent", "buy", mapOf("plan" to "pro", "count" to 2)),
                listOf("logEvent", "screen_view", mapOf("screen_name" to "Home")),
                listOf("setUserId", "u1"),
                listOf("setUserProperty", "email", "u1@example.com")
            ), calls
        )
    }

    @Test
    fun screenAndAppControls() {
        val activity = controller.get()
        module.keepAwake()
        // keepAwake sets FLAG_KEEP_SCREEN_ON on the activity's window and releaseAwake clears it
        // again.
        assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        module.releaseAwake()
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)

        module.pressHome()
        // pressHome starts an intent with the home category, which the shadow records.
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))

        // Exit carries the status out of checkExit, so System.exit throws instead of ending the
        // JVM; the empty checkPermission lets every other check pass, including setting the
        // manager back to null.
        class Exit(val status: Int) : SecurityException()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw Exit(status)
        })
        try {
            module.exitApp()
            fail("exitApp returned")
        } catch (exit: Exit) {
            assertEquals(0, exit.status)
        } finally {
            // The manager is removed even when an assertion fails, so that later tests run without
            // it.
            System.setSecurityManager(null)
        }
        // The activity is finishing although exit threw, so exitApp finishes it before it exits
        // with status 0.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun base64ContentOfACachedFile() {
        // Bytes 1, 2, 3 encode to AQID in Base64, and the file URL is expected to name this cached
        // file.
        File(react.cacheDir, "img.jpg").writeBytes(byteArrayOf(1, 2, 3))
        assertEquals("AQID", promise { module.getBase64Content("file:///data/cache/img.jpg", it) }.value)
        // A name with no file behind it rejects with code Error rather than resolving empty.
        assertEquals("Error" to "file not found 2", promise { module.getBase64Content("none.jpg", it) }.rejection)
    }

    @Test
    fun readableMapsSkipTheTypesTheyDoNotList() {
        val map = mapOf("s" to "a", "i" to 1, "d" to 0.5, "b" to true, "l" to 2L, "f" to 1.5f, "m" to mapOf("x" to 1))
        // Long, Float and nested map values are dropped, while String, Int, Double and Boolean
        // entries keep their keys.
        assertEquals(mapOf("s" to "a", "i" to 1, "d" to 0.5, "b" to true), map.toReadableMap().toHashMap())
    }

    @Test
    fun aSavedMinus99ReadsAsMissing() {
        // A saved -99 reads back as 1, the value a tag with no ringtone of its own gets, while -3
        // comes back as saved.
        react.save("t3", -99)
        assertEquals(1, promise { module.getRingtone("t3", it) }.value)
        react.save("t3", -3)
        assertEquals(-3, promise { module.getRingtone("t3", it) }.value)
    }
}
