/*
 * Tests the secret clipboard module, which puts a secret on the clipboard with a unique label and
 * a deadline, both stored in preferences, and clears it later. The tests cover clearing by timer,
 * clearing when the window regains focus, and clearing when the activity resumes. They also cover
 * the four answers of an explicit clear: none, cleared, replaced and deferred. Because the
 * deadline is wall-clock time, the tests move it into the past by sleeping or by rewriting the
 * stored value.
 */
package net.prilabex.secretclipboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Looper
import java.time.Duration
import net.prilabex.familiar.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl

@RunWith(RobolectricTestRunner::class)
class PrilaBexSecretClipboardModuleTest {
  private lateinit var app: AppHarness
  private val clipboard get() = app.application.getSystemService(ClipboardManager::class.java)!!
  private val stored get() = app.application.getSharedPreferences("prilabex-secret-clipboard", 0)

  @Before fun setUp() {
    app = AppHarness.start()
  }

  private fun set(secret: String, seconds: Double) = app.call("PrilaBexSecretClipboard", "setSecretAsync", secret, seconds)

  private fun clear() = app.call("PrilaBexSecretClipboard", "clearSecretAsync")

  private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  // The deadline is wall-clock time, which Robolectric does not fake: a test moves it into the past.
  private fun passDeadline() = stored.edit().putLong("deadline", System.currentTimeMillis() - 1).commit()

  @Test
  fun setSecretPutsASensitiveClipAndClearsItAtTheDeadline() {
    // Here the clip carries the secret text, a label with the module's prefix, and the
    // sensitive-content extra.
    assertEquals(true, set("s3cret", 1.0))
    val clip = clipboard.primaryClip!!
    assertEquals("s3cret", clip.getItemAt(0).text)
    assertTrue(clip.description.label.startsWith("prilabex-secret-"))
    assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
    idle(500)
    assertTrue(clipboard.hasPrimaryClip())
    // The real sleep takes the wall clock past the 1 s deadline, and the looper then runs the
    // delayed clear.
    Thread.sleep(1_000)
    idle(1_000)
    assertFalse(clipboard.hasPrimaryClip())
    assertEquals("none", clear())
  }

  @Test
  fun eachSecretGetsItsOwnLabelAndSecondsAreClampedTo1To600() {
    // Seconds clamp to the range 1 to 600: 0 gives a 1,000 ms deadline and 900 gives 600,000 ms,
    // with 500 ms allowed for call latency.
    for ((seconds, millis) in listOf(0.0 to 1_000L, 900.0 to 600_000L)) {
      val before = System.currentTimeMillis()
      set("s", seconds)
      assertEquals(stored.getString("label", null), clipboard.primaryClipDescription!!.label)
      assertTrue(stored.getLong("deadline", 0) - before in millis..millis + 500)
    }
    val label = stored.getString("label", null)
    set("s", 60.0)
    // Each new secret gets a fresh label, so a later clear can tell the module's own clip from an
    // older one.
    assertNotEquals(label, clipboard.primaryClipDescription!!.label)
  }

  @Test
  fun anOverdueSecretIsClearedWhenTheWindowRegainsFocus() {
    set("s", 600.0)
    passDeadline()
    val window = Shadow.extract<ShadowViewRootImpl>(app.activity.window.decorView.parent)
    // Losing focus does not trigger the check; only regaining focus clears an overdue secret.
    window.callWindowFocusChanged(false)
    idle()
    assertTrue(clipboard.hasPrimaryClip())
    window.callWindowFocusChanged(true)
    idle()
    assertFalse(clipboard.hasPrimaryClip())
  }

  @Test
  fun anOverdueSecretIsClearedWhenTheActivityReturnsToTheForeground() {
    set("s", 600.0)
    // The deadline is moved while the activity is paused, so the clear must come from the resume
    // path.
    app.controller.pause()
    passDeadline()
    app.controller.resume()
    idle()
    assertFalse(clipboard.hasPrimaryClip())
  }

  @Test
  fun clearSecretClearsTheStoredSecret() {
    set("s", 60.0)
    assertEquals("cleared", clear())
    assertFalse(clipboard.hasPrimaryClip())
    assertEquals("none", clear())
  }

  @Test
  fun clearSecretLeavesSomethingCopiedSinceAndAnswersReplaced() {
    set("s", 60.0)
    clipboard.setPrimaryClip(ClipData.newPlainText("notes", "mine"))
    // The clipboard now holds someone else's clip, so clear leaves it in place and forgets the
    // secret, and the next clear answers none.
    assertEquals("replaced", clear())
    assertEquals("mine", clipboard.primaryClip!!.getItemAt(0).text)
    assertEquals("none", clear())
  }

  @Test
  fun clearSecretDefersWhileTheClipboardCannotBeRead() {
    set("s", 60.0)
    clipboard.clearPrimaryClip()
    // With an empty clipboard the module cannot read which clip is present, so it defers and keeps
    // the stored label for a later attempt.
    assertEquals("deferred", clear())
    assertTrue(stored.contains("label"))
  }
}
