// Stand-in for React Native's ReactHost: the members through which activities start and drive it.
// The one implementation here is Expo's module runtime stand-in, expo.modules.kotlin.AppContext.
package com.facebook.react

import android.app.Activity
import android.content.Intent

interface ReactHost {
  fun start(activity: Activity)

  fun onHostResume(activity: Activity?)

  fun onHostDestroy(activity: Activity?)

  fun onNewIntent(intent: Intent)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
