/*
 * Starts the app through the harness and checks what startup leaves behind. It verifies the audio
 * and WebRTC setup, the React entry-point flags, and that the registered modules are exactly those
 * listed in expo-module.config.json, in the same order, each sharing the one host. It also checks
 * the back button's two behaviours, split on SDK level.
 */
package net.prilabex.familiar

import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.oney.WebRTCModule.WebRTCModuleOptions
import net.prilabex.minutesaudio.MinutesAudioBootstrap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startCreatesTheApplicationAndJoinsEveryRegisteredModule() {
    val app = AppHarness.start()

    assertTrue(MinutesAudioBootstrap.available())
    assertNotNull(WebRTCModuleOptions.getInstance().audioProcessingFactoryFactory)
    assertTrue(WebRTCModuleOptions.getInstance().enableMediaProjectionService)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    // The config file is read from the test classpath, and its android.modules array gives the
    // expected class names in registration order.
    val config = JSONObject(javaClass.classLoader!!.getResource("expo-module.config.json")!!.readText())
    val classes = config.getJSONObject("android").getJSONArray("modules").let { list -> (0 until list.length()).map(list::getString) }
    assertEquals(classes, app.host.definitions.keys.map { app.host.module(it)!!.javaClass.name })
    app.host.definitions.keys.forEach { assertSame(app.host, app.host.module(it)!!.appContext) }
    assertSame(app.activity, app.host.currentActivity)
    assertEquals(true, app.call("PrilaBexMinutesAudio", "available"))
  }

  @Test
  fun backOnAndroid11MovesTheTaskToTheBack() {
    val app = AppHarness.start()
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is forced to R for this call only and restored in finally, so a failed assertion
    // cannot leave other tests running on the faked level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      app.activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // On R, back moves the task to the back instead of finishing the activity.
    assertFalse(app.activity.isFinishing)
  }

  @Test
  fun backOnNewerAndroidFinishes() {
    val app = AppHarness.start()
    // This is a precondition: the test only means something when the runtime SDK is newer than R.
    assertTrue(Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
    app.activity.onBackPressed()
    assertTrue(app.activity.isFinishing)
  }
}
