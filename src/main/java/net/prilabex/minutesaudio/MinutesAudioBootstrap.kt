package net.prilabex.minutesaudio

import com.oney.WebRTCModule.WebRTCModuleOptions
import livekit.org.webrtc.ExternalAudioProcessingFactory

/**
 * Installs `WebRTCModuleOptions.audioProcessingFactoryFactory` so the
 * capture pipeline of react-native-webrtc is post-processed by
 * [MinutesAudioTap].
 *
 * Idempotent: re-installing is a no-op. If an audio processing factory
 * or an audio device module is already set, we defer.
 */
object MinutesAudioBootstrap {
  private var installed = false

  @JvmStatic
  fun install(): Boolean {
    // Repeat calls return true without touching the options again.
    if (installed) return true
    val options = WebRTCModuleOptions.getInstance()
    // Does not override another factory or audio device module; installed stays false, so a later
    // call can still succeed.
    if (options.audioProcessingFactoryFactory != null
      || options.audioDeviceModule != null
    ) {
      return false
    }
    // Each time WebRTC asks, a new factory is built, and every factory post-processes into the
    // same MinutesAudioTap singleton.
    options.audioProcessingFactoryFactory = {
      val factory = ExternalAudioProcessingFactory()
      factory.setCapturePostProcessing(MinutesAudioTap)
      factory
    }
    installed = true
    return true
  }

  fun available(): Boolean = installed
}
