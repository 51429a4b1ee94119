// Stand-in for Expo's ApplicationLifecycleDispatcher, which hands the Application's lifecycle to
// the application lifecycle listeners of Expo packages. No package of this app registers one.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) = Unit

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
