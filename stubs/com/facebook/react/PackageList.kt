// Stand-in for React Native's autolinked PackageList. This app's native modules are Expo modules,
// which the Expo runtime stand-in reads from expo-module.config.json, so the list starts empty.
package com.facebook.react

import android.app.Application

class PackageList(private val application: Application) {
  val packages: ArrayList<Any> = ArrayList()
}
