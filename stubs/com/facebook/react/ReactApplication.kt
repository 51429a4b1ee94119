// Stand-in for React Native's ReactApplication: the Application that owns the ReactHost.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
