// Stand-in for Expo's ModuleDefinitionData: what a module's definition declares.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.functions.AsyncFunctionComponent

/**
 * Unlike Expo's, this holds no constants, properties or view definitions.
 */
class ModuleDefinitionData internal constructor(
  val name: String,
  val events: List<String>,
  val functions: Map<String, AsyncFunctionComponent>,
  internal val onCreate: List<() -> Unit>,
  internal val onActivityEntersForeground: List<() -> Unit>,
  internal val onActivityDestroys: List<() -> Unit>,
  internal val onNewIntent: List<(Intent) -> Unit>,
  internal val activityContracts: List<AppContextActivityResultCaller.() -> Unit>,
)
