// Stand-in for Expo's AppContextActivityResultLauncher: launch suspends until the result is back.
package expo.modules.kotlin.activityresult

import java.io.Serializable

abstract class AppContextActivityResultLauncher<I : Serializable, O> {
  abstract suspend fun launch(input: I): O
}
