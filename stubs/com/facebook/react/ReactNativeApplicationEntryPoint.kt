// Stand-in for React Native's entry point, which loads the native libraries. There are none to
// load on the JVM; it records that the load was asked for.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}
