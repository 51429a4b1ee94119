// Stand-in for react-native-webrtc's WebRTCModuleOptions: the options the app sets before React
// Native loads, which react-native-webrtc reads when it builds its peer connection factory.
package com.oney.WebRTCModule

import livekit.org.webrtc.AudioProcessingFactory
import livekit.org.webrtc.audio.AudioDeviceModule

class WebRTCModuleOptions private constructor() {
  var enableMediaProjectionService = false
  var audioProcessingFactoryFactory: (() -> AudioProcessingFactory)? = null
  var audioDeviceModule: AudioDeviceModule? = null

  companion object {
    private val instance = WebRTCModuleOptions()

    @JvmStatic
    fun getInstance(): WebRTCModuleOptions = instance
  }
}
