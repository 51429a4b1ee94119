/*
 * Records one fixed-size clip of 16 kHz mono 16-bit PCM from the audio processing stream and
 * returns it once as a base64 WAV. begin arms a fresh buffer with a deadline, process fills it
 * from each frame block, and take returns the clip only if the buffer is full before the deadline.
 * stop zeroes and drops the buffer, and every expiry or completion path calls it. All members
 * synchronize on the object.
 */
package net.prilabex.minutesaudio

import android.os.SystemClock
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min
import livekit.org.webrtc.ExternalAudioProcessingFactory

object MinutesAudioTap : ExternalAudioProcessingFactory.AudioProcessing {
    /**
     * 256,000 bytes hold 128,000 samples, which is eight seconds at 16 kHz, so begin's 8.5 to 10
     * second window leaves slack to fill it.
     */
    private var pcm: ByteArray? = null
    private var epoch = ""
    private var until = 0L
    private var rate = 0
    private var phase = 0
    private var count = 0
    private var capturedAt = 0L

    @Synchronized
    fun stop() {
        pcm?.fill(0)
        pcm = null
        count = 0
        epoch = ""
        until = 0
    }

    @Synchronized
    fun begin(value: String, millis: Double): Boolean {
        if (!MinutesAudioBootstrap.available() || value.isEmpty() || !millis.isFinite() || millis < 8500.0 || millis > 10000.0) return false
        stop()
        pcm = ByteArray(256_000)
        epoch = value
        until = SystemClock.elapsedRealtime() + millis.toLong()
        capturedAt = System.currentTimeMillis()
        phase = 0
        return true
    }

    @Synchronized override fun initialize(sampleRateHz: Int, numChannels: Int) { rate = sampleRateHz; stop() }
    @Synchronized override fun reset(newRate: Int) { rate = newRate; stop() }
    @Synchronized override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        val data = pcm ?: return
        if (SystemClock.elapsedRealtime() >= until) return stop()
        val input = rate
        if (input <= 0 || count >= data.size) return
        val floats = buffer.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer()
        for (index in 0 until minOf(numFrames, floats.remaining())) {
            // Downsample to 16 kHz by accumulating phase against the input rate
            phase += 16_000
            // With 48 kHz input, phase goes 16,000, 32,000, then 48,000. So every third frame
            // emits one sample, and phase returns to 0.
            if (phase < input) continue
            phase -= input
            if (count + 2 > data.size) return
            // Clamps to the signed 16-bit range and stores the low byte first.
            val value = max(-32768f, min(32767f, floats[index])).toInt()
            data[count++] = (value and 0xff).toByte()
            data[count++] = ((value shr 8) and 0xff).toByte()
        }
    }

    @Synchronized
    fun take(): Map<String, Any?>? {
        val data = pcm ?: return null
        if (SystemClock.elapsedRealtime() >= until) { stop(); return null }
        // A partial capture is kept rather than returned, so callers must poll until the buffer is
        // full.
        if (count != data.size) return null
        // 44-byte WAV header: PCM, mono, 16 kHz, 16-bit
        val wave = ByteBuffer.allocate(44 + count).order(ByteOrder.LITTLE_ENDIAN)
        wave.put("RIFF".toByteArray()); wave.putInt(36 + count); wave.put("WAVEfmt ".toByteArray()); wave.putInt(16)
        // The byte rate of 32,000 is 16,000 samples times 2 bytes, and the block align is 2.
        wave.putShort(1); wave.putShort(1); wave.putInt(16_000); wave.putInt(32_000); wave.putShort(2); wave.putShort(16)
        wave.put("data".toByteArray()); wave.putInt(count); wave.put(data)
        val result = mapOf("epoch" to epoch, "capturedAt" to capturedAt, "audio" to Base64.encodeToString(wave.array(), Base64.NO_WRAP))
        // Zeroes the local WAV copy, because the result holds only the base64 string.
        wave.array().fill(0)
        stop()
        return result
    }
}
