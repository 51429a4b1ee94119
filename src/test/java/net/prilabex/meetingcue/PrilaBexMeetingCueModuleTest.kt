/*
 * Tests the meeting cue module's two sounds through the app harness. A shadow lets Robolectric
 * accept the module's short-sample writes by converting them to bytes, and a listener turns each
 * written buffer back into shorts, so every played sound appears as one entry in written. The
 * tests drive the audio mode, ringer mode and interruption filter, and edit the played-id
 * preferences directly to age or fill the store.
 */
package net.prilabex.meetingcue

import android.app.NotificationManager
import android.media.AudioManager
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.prilabex.familiar.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's part Robolectric lacks: a static track loaded through write(short[]). The samples go
 * on as little-endian bytes through Robolectric's emulated write(byte[]), which loads the track.
 */
@Implements(AudioTrack::class)
class ShortWritingAudioTrack : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack

  @Implementation
  protected fun write(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int): Int {
    // Each short becomes two bytes, so the byte count returned by write is halved to report shorts
    // written.
    val bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts)
    return track.write(bytes.array(), 0, sizeInShorts * 2) / 2
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShortWritingAudioTrack::class])
class PrilaBexMeetingCueModuleTest {
  private lateinit var app: AppHarness
  private val written = mutableListOf<ShortArray>()
  /**
   * It decodes the bytes with the same little-endian order the shadow used, so written holds the
   * samples exactly as the module produced them.
   */
  private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ ->
    written += ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
  }
  private val audio get() = app.application.getSystemService(AudioManager::class.java)!!
  /**
   * This store maps each played id to its play time in milliseconds, which the tests edit to
   * simulate age and overflow.
   */
  private val played get() = app.application.getSharedPreferences("prilabex.meeting-warning.v1", 0)

  @Before fun setUp() {
    ShadowAudioTrack.addAudioDataListener(listener)
    app = AppHarness.start()
  }

  /**
   * The listener is registered statically, so it must be removed, or later tests would keep
   * appending to an old list.
   */
  @After fun tearDown() = ShadowAudioTrack.removeAudioDataListener(listener)

  private fun play(id: String) = app.call("PrilaBexMeetingCue", "play", id)

  private fun alert(id: String = "invite-request") = app.call("PrilaBexMeetingCue", "playAlert", id)

  @Test
  fun playSoundsA740HzCueOncePerIdDuringACall() {
    audio.mode = AudioManager.MODE_IN_COMMUNICATION
    assertEquals(true, play("cue-1"))
    val tone = written.single()
    assertEquals(12_480, tone.size)
    assertEquals(1_310.0, tone.max().toDouble(), 5.0)
    // Counts rising zero crossings, one per cycle of the tone.
    val cycles = (1 until tone.size).count { tone[it - 1] < 0 && tone[it] >= 0 }
    assertTrue("$cycles cycles", cycles in 190..194)
    // A repeated id returns false and writes nothing.
    assertEquals(false, play("cue-1"))
    assertEquals(1, written.size)
  }

  @Test
  fun playNeedsACallModeAndAValidIdAndForgetsIdsAfterADay() {
    // The default audio mode is not a call, so the cue is refused.
    assertEquals(false, play("cue-1"))
    audio.mode = AudioManager.MODE_IN_CALL
    // Ids must be 1 to 256 characters long: the empty id and the 257-character id are refused, and
    // 256 characters is accepted.
    assertEquals(false, play(""))
    assertEquals(false, play("x".repeat(257)))
    assertEquals(true, play("x".repeat(256)))
    assertEquals(true, play("cue-1"))
    // Dating cue-1 one millisecond past 24 hours makes it count as unplayed again, which brings
    // the total to three writes.
    played.edit().putLong("cue-1", System.currentTimeMillis() - 24 * 3_600_000L - 1).commit()
    assertEquals(true, play("cue-1"))
    assertEquals(3, written.size)
  }

  @Test
  fun playKeepsAtMost128IdsDroppingTheOldest() {
    audio.mode = AudioManager.MODE_IN_COMMUNICATION
    val now = System.currentTimeMillis()
    // The timestamps fall by 1 ms per index, so old-127 is the oldest entry.
    played.edit().apply { repeat(128) { putLong("old-$it", now - 1_000 - it) } }.commit()
    assertEquals(true, play("new"))
    // Adding "new" to 128 entries evicts exactly one entry, the oldest, leaving the count at 128.
    assertEquals(128, played.all.size)
    assertFalse(played.contains("old-127"))
    assertTrue(played.contains("new") && played.contains("old-126"))
  }

  @Test
  fun playAlertSoundsTheTwoToneInviteAlert() {
    audio.mode = AudioManager.MODE_IN_COMMUNICATION
    assertEquals(true, alert())
    val tone = written.single()
    assertEquals(17_760, tone.size)
    // The second tone (1046.5 Hz, from 150 ms) starts after a 10 ms gap.
    assertTrue((7_000 until 7_200).all { tone[it] == 0.toShort() })
    assertTrue(tone.sliceArray(7_200 until tone.size).any { it > 1_000 })
  }

  @Test
  fun playAlertRefusesOtherIdsARingerNotNormalAndDoNotDisturb() {
    audio.mode = AudioManager.MODE_IN_COMMUNICATION
    // playAlert plays only for invite-request.
    assertEquals(false, alert("cue-1"))
    audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
    assertEquals(false, alert())
    audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
    // An otherwise allowed alert is still refused under the priority-only interruption filter.
    app.application.getSystemService(NotificationManager::class.java)!!
      .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
    assertEquals(false, alert())
    // None of the three refusals wrote any audio.
    assertTrue(written.isEmpty())
  }
}
