/*
 * Tests the minutes-audio module, which captures a window of microphone audio from the
 * process-wide tap and returns it as a WAV file. Each test initializes the tap at 48 kHz mono,
 * feeds it identical 480-frame chunks directly, and calls begin, take and stop through the app
 * harness. The tests cover a completed capture, the limits on begin, and the three ways a capture
 * is dropped.
 */
package net.prilabex.minutesaudio

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import net.prilabex.familiar.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PrilaBexMinutesAudioModuleTest {
  private lateinit var app: AppHarness

  @Before fun setUp() {
    app = AppHarness.start()
    MinutesAudioTap.initialize(48_000, 1)
  }

  // The tap is one object for the whole process.
  @After fun tearDown() = MinutesAudioTap.reset(0)

  private fun call(function: String, vararg args: Any?) = app.call("PrilaBexMinutesAudio", function, *args)

  /** Feeds 10 ms chunks of 48 kHz mono float frames as WebRTC's capture pipeline does. */
  private fun feed(chunks: Int) {
    // The buffer is direct and in native order, and it is flipped so that process reads the 480
    // floats from the start.
    val buffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder())
    for (frame in 0 until 480) buffer.putFloat(frameValue(frame))
    buffer.flip()
    repeat(chunks) { MinutesAudioTap.process(1, 480, buffer) }
  }

  /**
   * A linear ramp from -48,000 to 47,800 across the chunk, so the ends fall outside the 16-bit
   * range and are clamped.
   */
  private fun frameValue(frame: Int) = (frame - 240) * 200f

  @Test
  fun eightSecondsOfCaptureComeBackAs16kHzMonoWav() {
    assertEquals(true, call("available"))
    val before = System.currentTimeMillis()
    assertEquals(true, call("begin", "epoch-7", 9_000.0))
    // 799 chunks of 10 ms is 7.99 s, one chunk short of 8 s, so take still has nothing to return.
    feed(799)
    assertNull(call("take"))
    feed(1)
    @Suppress("UNCHECKED_CAST") val result = call("take") as Map<String, Any?>
    assertEquals("epoch-7", result["epoch"])
    assertTrue((result["capturedAt"] as Long) in before..System.currentTimeMillis())
    val wav = ByteBuffer.wrap(Base64.decode(result["audio"] as String, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN)
    // 8 s at 16 kHz is 128,000 samples, or 256,000 bytes, after the 44-byte header.
    assertEquals(44 + 256_000, wav.capacity())
    assertEquals("RIFF", String(wav.array(), 0, 4))
    assertEquals("WAVEfmt ", String(wav.array(), 8, 8))
    // The WAV header fields are format 1 (PCM), 1 channel and 16 bits per sample, followed by the
    // sample rate and the data size.
    assertEquals(listOf(1, 1, 16), listOf(wav.getShort(20), wav.getShort(22), wav.getShort(34)).map { it.toInt() })
    assertEquals(16_000, wav.getInt(24))
    assertEquals(256_000, wav.getInt(40))
    // Every third frame is kept, clamped to the 16-bit range.
    for (sample in 0 until 160) {
      // Output sample n is input frame 3n + 2; sample 0 is frame 2, which is -47,600 and clamps to
      // -32,768, and sample 80 is frame 242, which is 400. Only the first 160 samples, one chunk's
      // worth, are checked.
      val expected = frameValue(sample * 3 + 2).coerceIn(-32768f, 32767f).toInt().toShort()
      assertEquals(expected, wav.getShort(44 + sample * 2))
    }
    // A capture is handed out once, so a second take returns null.
    assertNull(call("take"))
  }

  @Test
  fun beginRefusesWindowsOutside8500To10000AndAnEmptyEpoch() {
    // NaN fails the range check just as 8,499 and 10,001 do, while the bounds 8,500 and 10,000 are
    // accepted.
    for (millis in listOf(8_499.0, 10_001.0, Double.NaN)) assertEquals(false, call("begin", "e", millis))
    assertEquals(false, call("begin", "", 9_000.0))
    assertEquals(true, call("begin", "e", 8_500.0))
    assertEquals(true, call("begin", "e", 10_000.0))
  }

  @Test
  fun stopARateChangeOrThePassedWindowDropTheCapture() {
    call("begin", "e", 9_000.0)
    feed(400)
    // Each case feeds 800 chunks in total, which would complete a capture, so the null result
    // comes from the event between the two halves.
    call("stop")
    feed(400)
    assertNull(call("take"))

    call("begin", "e", 9_000.0)
    feed(400)
    // Resetting to another rate and then initializing again at 48 kHz still drops the capture in
    // progress.
    MinutesAudioTap.reset(44_100)
    MinutesAudioTap.initialize(48_000, 1)
    feed(400)
    assertNull(call("take"))

    call("begin", "e", 9_000.0)
    feed(400)
    // Moving the clock 9 s past begin ends the window before the second half arrives.
    ShadowSystemClock.advanceBy(Duration.ofMillis(9_000))
    feed(400)
    assertNull(call("take"))
  }
}
