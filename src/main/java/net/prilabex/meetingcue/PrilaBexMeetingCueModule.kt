/*
 * Plays two synthesized tones through short-lived static AudioTracks, and only while audio is in
 * call or communication mode. "play" plays a soft tone at most once per cue id per day, using
 * timestamps kept in SharedPreferences. "playAlert" plays a two-note chime for the invite request
 * when the ringer is normal and Do Not Disturb is off. Both pass their samples to playSamples,
 * which tracks at most one track in the shared field, releases the previous one, and schedules its
 * own release on the main thread. OnDestroy releases whatever track is still held.
 */
package net.prilabex.meetingcue

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/** Plays short meeting cues on the voice communication stream. */
class PrilaBexMeetingCueModule : Module() {
  // Track currently playing a cue, released when it expires or a newer cue replaces it.
  private var track: AudioTrack? = null
  /**
   * Delayed releases run on the main looper, whatever thread started the cue.
   */
  private val handler = android.os.Handler(android.os.Looper.getMainLooper())

  /**
   * The buffer is exactly samples.size * 2 bytes of mono 16-bit audio. On a short write or any
   * exception the new track is released and false is returned. lifetimeMs should outlast the
   * sound: the 260 ms cue gets 350 ms and the 370 ms alert gets 520 ms.
   */
  private fun playSamples(samples: ShortArray, lifetimeMs: Long): Boolean {
    var track: AudioTrack? = null
    try {
      track =
        AudioTrack.Builder()
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build()
          )
          .setAudioFormat(
            AudioFormat.Builder()
              .setSampleRate(48_000)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .build()
          )
          .setTransferMode(AudioTrack.MODE_STATIC)
          .setBufferSizeInBytes(samples.size * 2)
          .build()

      // Static mode plays only what was written before play, so a partial write would cut the tone
      // short.
      if (track.write(samples, 0, samples.size) != samples.size) {
        track.release()
        return false
      }

      // A new cue replaces the one still playing.
      val localTrack = track
      this.track?.release()
      this.track = localTrack
      localTrack.play()
      handler.postDelayed(
        {
          // Clears the field only if no newer cue has replaced this track. The track is released
          // either way, and any exception from that release is swallowed.
          if (this.track === localTrack) {
            this.track = null
          }
          try {
            localTrack.release()
          } catch (_: Exception) {}
        },
        lifetimeMs
      )
      return true
    } catch (_: Exception) {
      try {
        track?.release()
      } catch (_: Exception) {}
      return false
    }
  }

  override fun definition() = ModuleDefinition {
    Name("PrilaBexMeetingCue")

    AsyncFunction("play") { cueId: String ->
      val context = appContext.reactContext ?: return@AsyncFunction false
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION && audioManager.mode != AudioManager.MODE_IN_CALL) return@AsyncFunction false
      // Bounding the id length keeps the stored preference keys bounded.
      if (cueId.isEmpty() || cueId.length > 256) return@AsyncFunction false

      val preferences = context.getSharedPreferences("prilabex.meeting-warning.v1", Context.MODE_PRIVATE)

      val now = System.currentTimeMillis()
      val dayInMs = 24L * 60 * 60 * 1000
      var shouldIssueCue = false
      // Locking keeps two concurrent calls with the same id from both finding it absent and both
      // playing.
      synchronized(this@PrilaBexMeetingCueModule) {
        // Keep only cues played within the last day; each cue plays at most once in that window.
        val recent =
          preferences.all.filterValues { value ->
            value is Long && now - value < dayInMs
          }
        if (recent.containsKey(cueId)) return@AsyncFunction false
        val editor = preferences.edit()
        // Every key that is not a Long under a day old is dropped in the same commit as the new
        // entry.
        for (key in preferences.all.keys) {
          if (!recent.containsKey(key)) {
            editor.remove(key)
          }
        }
        // With 128 recent entries, the oldest is removed before the new one is added, so the store
        // never grows past 128.
        if (recent.size >= 128) {
          val oldest = recent.minByOrNull { it.value as Long }
          if (oldest != null) {
            editor.remove(oldest.key)
          }
        }
        // A failed synchronous commit means no cue is played.
        shouldIssueCue = editor.putLong(cueId, now).commit()
      }
      if (!shouldIssueCue) return@AsyncFunction false

      val sampleRate = 48_000
      val duration = 0.26
      // 48000 * 0.26 gives 12480 samples.
      val sampleCount = (sampleRate * duration).toInt()
      val samples = ShortArray(sampleCount)
      for (index in 0 until sampleCount) {
        val time = index.toDouble() / sampleRate
        // At t = 10 ms the fade is 0.5; in the middle it clamps to 1; it falls to 0 at the end.
        val fade = minOf(1.0, minOf(time / 0.020, (duration - time) / 0.020)).coerceAtLeast(0.0)
        // Quiet 740 Hz tone with a 20 ms fade in and out.
        val sample = sin(2.0 * PI * 740.0 * time) * 0.04 * fade
        samples[index] = (sample * Short.MAX_VALUE).toInt().toShort()
      }
      playSamples(samples, 350)
    }

    AsyncFunction("playAlert") { cueId: String ->
      if (cueId != "invite-request") return@AsyncFunction false
      val context = appContext.reactContext ?: return@AsyncFunction false
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION && audioManager.mode != AudioManager.MODE_IN_CALL) return@AsyncFunction false
      if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return@AsyncFunction false

      val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
      // A missing notification manager is treated as no filtering.
      val filter =
        notificationManager?.currentInterruptionFilter
          ?: android.app.NotificationManager.INTERRUPTION_FILTER_ALL
      // Any active Do Not Disturb filter suppresses the alert.
      if (filter != android.app.NotificationManager.INTERRUPTION_FILTER_ALL &&
        filter != android.app.NotificationManager.INTERRUPTION_FILTER_UNKNOWN
      ) {
        return@AsyncFunction false
      }

      playSamples(alertSamples(), 520)
    }

    OnDestroy {
      // Release any track still playing.
      track?.release()
      track = null
    }
  }
}

/**
 * Synthesizes the alert tone as PCM16 samples at 48 kHz.
 * Each tone is (start, duration, frequency, amplitude) in seconds / Hz.
 */
fun alertSamples(): ShortArray {
  val sampleRate = 48000.0
  val attack = 0.02
  val tones = arrayOf(
    doubleArrayOf(0.0, 0.14, 784.0, 0.05),
    doubleArrayOf(0.15, 0.22, 1046.5, 0.045)
  )
  // 48000 * 0.37 gives 17760 samples. The notes cover 0–0.14 s and 0.15–0.37 s, with 10 ms of
  // silence between them.
  val total = (sampleRate * 0.37).toInt()
  val samples = ShortArray(total)
  repeat(total) { index ->
    val t = index / sampleRate
    val sum = tones.sumOf { (start, duration, freq, amp) ->
      val elapsed = t - start
      // Outside its window, a tone contributes nothing to the sum.
      if (elapsed < 0.0 || elapsed >= duration) {
        0.0
      } else {
        val env = min(1.0, min(elapsed / attack, (duration - elapsed) / attack)).coerceAtLeast(0.0)
        sin(2.0 * PI * freq * elapsed) * amp * env
      }
    }
    // Peak sum is at most 0.095, so scaling by Short.MAX_VALUE stays within the Short range.
    samples[index] = (sum * Short.MAX_VALUE).toInt().toShort()
  }
  return samples
}
