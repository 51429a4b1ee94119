package net.prilabex.minutesaudio

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * JS-facing bridge for Minutes audio capture:
 *   - `available()` — true after MinutesAudioBootstrap installs
 *                     the WebRTCModuleOptions hook.
 *   - `begin(trackId, sampleRate)` — starts the tap.
 *   - `take()` — returns the next captured data from the tap.
 *   - `stop()` — stops the tap.
 *
 * Emits no events; the tap is also stopped when the module is destroyed.
 */
class PrilaBexMinutesAudioModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PrilaBexMinutesAudio")

    // Stays false when install() deferred to another audio factory or audio device module.
    Function("available") { MinutesAudioBootstrap.available() }

    // sampleRate arrives as Double because JS numbers are doubles.
    Function("begin") { trackId: String, sampleRate: Double ->
      MinutesAudioTap.begin(trackId, sampleRate)
    }

    Function("take") { MinutesAudioTap.take() }

    Function("stop") { MinutesAudioTap.stop() }

    OnDestroy {
      // Stops the tap when the module is destroyed, so capture does not outlive the JS side.
      MinutesAudioTap.stop()
    }
  }
}
