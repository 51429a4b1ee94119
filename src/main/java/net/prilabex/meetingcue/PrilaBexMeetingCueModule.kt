package net.prilabex.meetingcue

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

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
  // 0.37 s covers the second tone ending at 0.15 + 0.22; 48000 × 0.37 = 17,760 samples.
  val total = (sampleRate * 0.37).toInt()
  val samples = ShortArray(total)
  repeat(total) { index ->
    val t = index / sampleRate
    val sum = tones.sumOf { (start, duration, freq, amp) ->
      val elapsed = t - start
      if (elapsed < 0.0 || elapsed >= duration) {
        0.0
      } else {
        // Ramps over 20 ms at each end, e.g. 10 ms in gives 0.5, which avoids clicks.
        val env = min(1.0, min(elapsed / attack, (duration - elapsed) / attack)).coerceAtLeast(0.0)
        sin(2.0 * PI * freq * elapsed) * amp * env
      }
    }
    // Peak sum is at most 0.095, so scaling by 32767 stays within the Short range.
    samples[index] = (sum * 32767).toInt().toShort()
  }
  return samples
}
