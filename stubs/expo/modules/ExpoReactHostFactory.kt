// Stand-in for Expo's ExpoReactHostFactory: the React host it builds is the module runtime
// stand-in, which creates the modules that expo-module.config.json names when the host starts.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<Any>): ReactHost = AppContext(context)
}
