// Stand-in for Expo's AppContextActivityResultFallbackCallback: receives a result that arrives after
// the launching call is gone (the process was recreated). Nothing recreates the process here.
package expo.modules.kotlin.activityresult

import java.io.Serializable

fun interface AppContextActivityResultFallbackCallback<I : Serializable, O> {
  fun onActivityResult(input: I, output: O)
}
