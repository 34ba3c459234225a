/*
 * Plays the phone alarm and ringtone previews, and keeps per-tag ringtone choices and pending
 * disconnect alarms. Each tag's setting is one Int in shared preferences: its magnitude picks the
 * ringtone (1 to 3), its sign marks mute, and 1 is used when nothing is saved. Both play paths
 * save the current music volume and raise it to the maximum; stop and stopPreview put the saved
 * level back. Alarm state changes go out as local broadcasts that TagModule turns into JavaScript
 * events. All state lives in this object and is shared by every caller.
 */
package com.ixreno.nerlos.audio

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixreno.nerlos.DISCONNECT_POPUP_TRIGGERED
import com.ixreno.nerlos.R
import com.ixreno.nerlos.getSavedInt
import com.ixreno.nerlos.remove
import com.ixreno.nerlos.save
import com.ixreno.nerlos.wifi.WifiManager

const val AUDIO_FINISH = "AUDIO_FINISH"
const val AUDIO_STOPPED = "AUDIO_STOPPED"
const val AUDIO_STARTED = "AUDIO_STARTED"


object AudioHelper {
    private var mediaPlayerForPreview: MediaPlayer? = null
    private var theOldPlayerVolume: Int? = null
    private var theOldPreviewPlayerVolume: Int? = null
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Maps a tag id to whether its disconnect alarm is still waiting; entries set to false stay as
     * keys until clearPendingAlarm.
     */
    private val pendingAlarmMap: MutableMap<String, Boolean> = mutableMapOf()

    private var alarmOnSilence = true

    /**
     * True only between a successful play and the next stop.
     */
    var isPlaying = false

    fun play(context: Context, tagId: String) {
        try {
            // Stops any alarm first and restores its volume; this always broadcasts AUDIO_STOPPED,
            // so listeners see false before the true a successful start sends.
            stop(context)

            val songId = getSongId(context, tagId)

            if (songId == null) {
                stop(context)
                isPlaying = false
                return
            }

            // send pop up

            if (!alarmOnSilence) {
                // With alarms on silence turned off, no sound plays and the volume is untouched;
                // TagModule shows a notification and tells JavaScript instead.
                val intent = Intent(DISCONNECT_POPUP_TRIGGERED)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                return
            }

            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // A playing preview has already raised the volume: the level it saved is the user's,
            // and the alarm takes it over so the preview's end leaves the alarm loud.
            theOldPlayerVolume = theOldPreviewPlayerVolume ?: am.getStreamVolume(AudioManager.STREAM_MUSIC)
            theOldPreviewPlayerVolume = null
            am.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0
            )

            // Loops until stop is called.
            mediaPlayer = MediaPlayer.create(context, songId)
            mediaPlayer?.isLooping = true
            mediaPlayer?.setVolume(1f, 1f)
            mediaPlayer?.start()

            isPlaying = true

            val intent = Intent(AUDIO_STARTED)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

        } catch (ex: Exception) {
            // The saved volume stays set here, so the next stop still restores it.
            ex.printStackTrace()
            isPlaying = false
            mediaPlayer = null
        }

    }

    /**
     * Plays the first tag still pending and marks every entry handled. With {A=true, B=false,
     * C=true} in insertion order, it plays A and all three become false. Nothing happens if no
     * entry is true.
     */
    fun play(context: Context) {

        if (pendingAlarmMap.isEmpty()) return

        val map = pendingAlarmMap.filter { it.value }

        if (map.isEmpty()) return

        val id = map.keys.first()

        pendingAlarmMap.forEach { key ->
            pendingAlarmMap[key.key] = false
        }

        play(context, id)

    }

    fun stop(context: Context) {
        // Restores the volume only when play saved one, so stop with nothing playing leaves the
        // volume alone but still broadcasts AUDIO_STOPPED.
        if (theOldPlayerVolume != null) {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.setStreamVolume(AudioManager.STREAM_MUSIC, theOldPlayerVolume!!, 0)
            theOldPlayerVolume = null
        }

        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mediaPlayer = null

        isPlaying = false

        val intent = Intent(AUDIO_STOPPED)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Makes the saved index positive: -3 becomes 3, and a tag with nothing saved stores 1.
     */
    fun unmute(context: Context, tagId: String) {
        val index = indexSongOf(context, tagId)
        val unmuteNumber = Math.abs(index)
        updateSoundForIdInternal(context, tagId, unmuteNumber)
    }

    /**
     * Makes it negative: 3 becomes -3, and a tag with nothing saved stores -1.
     */
    fun mute(context: Context, tagId: String) {
        val index = indexSongOf(context, tagId)
        val muteNumber = Math.abs(index) * -1
        updateSoundForIdInternal(context, tagId, muteNumber)
    }

    fun indexSongOf(context: Context, tagId: String): Int {
        return context.getSavedInt(tagId) ?: 1
    }

    /**
     * Keeps the current mute sign: with -2 saved, choosing ringtone 3 stores -3.
     */
    fun updateSoundForId(context: Context, tagId: String, indexSong: Int) {
        val indexOfSongForId = indexSongOf(context, tagId)
        val muteNumber = if (indexOfSongForId < 0) -1 else 1
        updateSoundForIdInternal(context, tagId, Math.abs(indexSong) * muteNumber)
    }

    fun preview(context: Context, songIndex: Int) {

        val songId = when (songIndex) {
            1 -> R.raw.siren
            2 -> R.raw.clock
            3 -> R.raw.signal
            else -> R.raw.siren
        }

        // Ends a running preview first so its saved volume is restored before the current level is
        // captured; otherwise the raised maximum would be saved as the level to return to.
        if (mediaPlayerForPreview?.isPlaying == true) {
            stopPreview(context)
        }

        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        theOldPreviewPlayerVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        am.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0
        )

        mediaPlayerForPreview = MediaPlayer.create(context, songId)
        mediaPlayerForPreview?.setVolume(1f, 1f)
        // The clip does not loop, so when it ends this restores the volume and releases the
        // player.
        mediaPlayerForPreview?.setOnCompletionListener {
            stopPreview(context)
        }
        mediaPlayerForPreview?.start()

    }

    fun stopPreview(context: Context) {
        if (theOldPreviewPlayerVolume != null) {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                theOldPreviewPlayerVolume!!,
                0
            )
            theOldPreviewPlayerVolume = null
        }

        try {
            mediaPlayerForPreview?.stop()
            mediaPlayerForPreview?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        mediaPlayerForPreview = null

    }

    fun deleteSettings(context: Context, tagId: String) {
        context.remove(tagId)
    }

    /**
     * With WifiManager active, the alarm is recorded for play(context); it sounds at once unless
     * WifiManager is both active and connected. Active and connected only queues it, active but
     * not connected queues and plays it, and inactive plays it without queuing.
     */
    fun addPendingAlarm(context: Context, id: String) {
        if (WifiManager.isActive()) {
            pendingAlarmMap[id] = true
        }

        if (!WifiManager.isConnected(context) || !WifiManager.isActive()) {
            play(context, id)
        }
    }

    fun removePendingAlarm(id: String) {
        pendingAlarmMap[id] = false
    }

    fun clearPendingAlarm() {
        pendingAlarmMap.clear()
    }

    fun setAlarmOnSilence(value: Boolean) {
        alarmOnSilence = value
    }

    private fun updateSoundForIdInternal(context: Context, tagId: String, indexSong: Int) {
        context.save(tagId, indexSong)
    }

    // A negative saved index means muted and yields no song
    private fun getSongId(context: Context, tagId: String): Int? {
        val indexOfSongForId = context.getSavedInt(tagId) ?: 1

        // 0 and values above 3 also give null, the same as a muted tag.
        return when (indexOfSongForId) {
            1 -> R.raw.siren
            2 -> R.raw.clock
            3 -> R.raw.signal
            else -> null
        }
    }

}
