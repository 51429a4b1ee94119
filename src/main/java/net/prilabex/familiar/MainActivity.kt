package net.prilabex.familiar

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import net.prilabex.share.SHARE_RECEIVED_EXTRA

/**
 * Hosts the React Native component registered as "main"; the Expo wrapper delegates to the default
 * delegate, with Fabric following the New Architecture flag.
 */
class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
            this,
            true,
            object : DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            ){})
  }

  /**
   * On Android 11 and below, Back moves the task to the background instead of
   * finishing the activity; newer versions use the default behaviour.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack returns false when the task could not be moved, so the activity falls back
      // to the default finish.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate so the splash screen is set up before the activity is
    // created.
    SplashScreenManager.registerOnActivity(this)
    // A restored activity, or one relaunched from recents, is handed its first intent again without
    // the marker that PrilaBexShare set on it, so a share already imported is marked here again.
    if (savedInstanceState?.getBoolean(SHARE_RECEIVED_EXTRA) == true ||
        intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) {
      intent.putExtra(SHARE_RECEIVED_EXTRA, true)
    }
    // Passing null drops any saved state, so the activity always starts fresh rather than
    // restoring its previous views.
    super.onCreate(null)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putBoolean(SHARE_RECEIVED_EXTRA, intent.getBooleanExtra(SHARE_RECEIVED_EXTRA, false))
  }
}
