/*
 * Builds the app's React Native host and prepares native options before React Native starts. The
 * host is created lazily from the autolinked package list on first access. On create, the audio
 * hook is installed and screen-capture support is enabled in the shared WebRTC options. The
 * release level is set next, then React Native is loaded and Expo's lifecycle listeners are
 * notified, in that order.
 */
package net.prilabex.familiar

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import net.prilabex.minutesaudio.MinutesAudioBootstrap

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Hooks MinutesAudioTap into react-native-webrtc's audio capture pipeline.
    MinutesAudioBootstrap.install()
    WebRTCModuleOptions.getInstance().enableMediaProjectionService = true
    // Release level for the New Architecture entry point.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // "stable".uppercase() gives "STABLE", so this and the fallback both resolve to
      // ReleaseLevel.STABLE.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // Runs after the WebRTC options and release level are set, so React Native starts with them in
    // place.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
