// Stand-in for expo-splash-screen's SplashScreenManager. The splash is drawn by native code and
// hidden from JavaScript, neither of which runs here, so registering shows nothing.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @JvmStatic
  fun registerOnActivity(activity: Activity) = Unit
}
