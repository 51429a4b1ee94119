// Stand-in for Expo's AppContextActivityResultCaller: the receiver of RegisterActivityContracts.
package expo.modules.kotlin.activityresult

import java.io.Serializable

interface AppContextActivityResultCaller {
  fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
    fallbackCallback: AppContextActivityResultFallbackCallback<I, O>,
  ): AppContextActivityResultLauncher<I, O>
}
