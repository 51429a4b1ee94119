/*
 * Checks PrilaBexSystemActions, which publishes an account's contacts as chat shortcuts with
 * letter icons and deep links. It keeps those shortcuts for one account at a time and reports
 * shortcut use through donate. Calls go through AppHarness, and results are read from
 * ShortcutManager and its Robolectric shadow. publish builds the contact JSON and passes
 * defaultTab; chatIds strips the id prefix and orders the shortcuts by rank.
 */
package net.prilabex.systemactions

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import net.prilabex.familiar.AppHarness
import net.prilabex.familiar.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrilaBexSystemActionsModuleTest {
  /**
   * Property initialisers run for each test instance, so every test gets a fresh harness.
   */
  private val app = AppHarness.start()
  private val shortcuts = app.application.getSystemService(ShortcutManager::class.java)!!

  private fun call(function: String, vararg args: Any?) = app.call("PrilaBexSystemActions", function, *args)

  private fun publish(account: String, vararg contacts: Pair<String, String>, defaultTab: Boolean = true) =
    call("publishContacts", account, contacts.joinToString(",", "[", "]") { """{"id":"${it.first}","name":"${it.second}"}""" }, defaultTab)

  private fun chatIds() = shortcuts.dynamicShortcuts.sortedBy(ShortcutInfo::getRank).map { it.id.removePrefix("prilabex-sa-chat:") }

  @Test
  fun publishContactsPublishesFourChatShortcutsWithInitialsAndDeepLinks() {
    // The entries are, in order, a padded name, an empty id, a valid id with a space, a bare
    // number, a blank name, then four valid contacts. The last of those is the ninth entry.
    val payload = """[{"id":"a1","name":" ann "},{"id":"","name":"No id"},{"id":"b 2","name":"Bob"},7,
      {"id":"c3","name":"  "},{"id":"d4","name":"Dan"},{"id":"e5","name":"Eve"},{"id":"f6","name":"Fay"},{"id":"g7","name":"Gus"}]"""
    call("publishContacts", "acc1", payload, true)

    // Invalid entries are skipped, only the first eight are read, and four are kept.
    assertEquals(listOf("a1", "b 2", "d4", "e5"), chatIds())
    val first = shortcuts.dynamicShortcuts.first { it.id == "prilabex-sa-chat:a1" }
    // The name is trimmed for both the label and the person.
    assertEquals("ann", first.shortLabel)
    assertEquals("ann", first.persons!!.single().name)
    val bob = shortcuts.dynamicShortcuts.first { it.id == "prilabex-sa-chat:b 2" }.intent!!
    assertEquals(Intent.ACTION_VIEW, bob.action)
    // The space in the id is percent-encoded in the deep link.
    assertEquals("prilabex-familiar://personal-dm/b%202", bob.dataString)
    assertEquals(MainActivity::class.java.name, bob.component!!.className)
    // The icon is the drawn, upper-cased first letter: "ann" and "Ann" look alike, "Bob" differs.
    fun icon(id: String) = shortcuts.dynamicShortcuts.first { it.id == "prilabex-sa-chat:$id" }.icon!!.also {
      assertEquals(Icon.TYPE_BITMAP, it.type)
    }.bitmap
    publish("acc1", "x" to "Ann", "a1" to "ann", "b 2" to "Bob")
    // Letter icons are drawn at 144 pixels.
    assertEquals(144, icon("a1").width)
    assertTrue(icon("x").sameAs(icon("a1")))
    assertFalse(icon("b 2").sameAs(icon("a1")))
  }

  @Test
  fun publishContactsReplacesObsoleteShortcutsAndHonoursTheDefaultTab() {
    publish("acc1", "a" to "A", "b" to "B", "c" to "C")
    // Republishing drops the shortcuts of a and b.
    publish("acc1", "c" to "C", "d" to "D")
    assertEquals(listOf("c", "d"), chatIds())

    // With defaultTab false nothing is published and the earlier shortcuts are removed.
    publish("acc1", "c" to "C", defaultTab = false)
    assertEquals(emptyList<String>(), chatIds())
  }

  @Test
  fun disablingAnAccountDropsItsShortcutsAndPublishesNothing() {
    // Accounts start enabled.
    assertEquals(true, call("enabled", "acc1"))
    publish("acc1", "a" to "A")
    call("setEnabled", "acc1", false)
    assertEquals(false, call("enabled", "acc1"))
    assertEquals(emptyList<String>(), chatIds())
    // While disabled, publishing is ignored.
    publish("acc1", "a" to "A")
    assertEquals(emptyList<String>(), chatIds())
    call("setEnabled", "acc1", true)
    publish("acc1", "a" to "A")
    assertEquals(listOf("a"), chatIds())
  }

  @Test
  fun aNewAccountClearsTheOldOnesShortcutsAndClearPersonalForgetsTheAccount() {
    publish("acc1", "a" to "A", "b" to "B")
    // Publishing for acc2 drops acc1's shortcuts.
    publish("acc2", "q" to "Q")
    assertEquals(listOf("q"), chatIds())

    call("clearPersonal")
    assertEquals(emptyList<String>(), chatIds())
    // Without a stored account, donations report nothing.
    call("donate", "scan", null, null)
    assertEquals(emptyList<String>(), shadowOf(shortcuts).reportedShortcutsUsed)
  }

  @Test
  fun donateReportsKnownTypesWhileQuickActionsAndTicketsDoNothing() {
    publish("acc1", "a" to "A")
    // A chat donation reports the prefixed contact id, and scan reports fd_scan with its last
    // argument ignored. An unknown type or a chat without an id reports nothing.
    call("donate", "chat", "a", null)
    call("donate", "scan", null, "ignored")
    call("donate", "unknown", "a", null)
    call("donate", "chat", null, null)
    assertEquals(listOf("prilabex-sa-chat:a", "fd_scan"), shadowOf(shortcuts).reportedShortcutsUsed)
    call("setEnabled", "acc1", false)
    // After disabling, a further donation adds no report.
    call("donate", "myspace", null, null)
    assertEquals(2, shadowOf(shortcuts).reportedShortcutsUsed.size)

    // Both calls return null and report no shortcut use.
    assertEquals(null, call("setQuickActions", """[{"type":"scan"}]"""))
    assertEquals(null, call("consumeTicket", "ticket"))
    assertEquals(2, shadowOf(shortcuts).reportedShortcutsUsed.size)
  }
}
