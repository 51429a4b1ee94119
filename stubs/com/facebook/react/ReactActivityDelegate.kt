// Stand-in for React Native's ReactActivityDelegate: starts the application's ReactHost for the
// activity and forwards the activity's lifecycle, new intents and results to it.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(private val activity: Activity?, val mainComponentName: String?) {
  protected open val reactHost: ReactHost
    get() = (requireNotNull(activity).application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start(requireNotNull(activity))
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  open fun onNewIntent(intent: Intent): Boolean {
    reactHost.onNewIntent(intent)
    return true
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactHost.onActivityResult(requireNotNull(activity), requestCode, resultCode, data)
}
