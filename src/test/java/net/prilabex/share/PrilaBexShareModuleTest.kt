/*
 * Exercises PrilaBexShare under Robolectric. Incoming ACTION_SEND and ACTION_SEND_MULTIPLE intents
 * are copied into per-share folders under system-share-inbox, then listed as JSON by pendingShares
 * until finishImport removes them. replaceSuggestions publishes a bound, enabled account's
 * conversation rows as long-lived sharing shortcuts and stores them for readSuggestions.
 * SharingProvider, registered under the authority sharer, plays the sharing app: each stream URI's
 * last segment picks its name, size, content or refusal. The pending and reasons extensions turn
 * the module's JSON strings into lists.
 */
package net.prilabex.share

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import net.prilabex.familiar.AppHarness
import net.prilabex.familiar.JsRejection
import net.prilabex.familiar.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The sharing app's side: a file's name and size (`big` claims 60 MiB), its bytes (`empty` has none), or a refusal (`denied`). */
class SharingProvider : ContentProvider() {
  override fun onCreate() = true
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
      // Every URI yields one row whose display name is its last segment; big reports 60 MiB and
      // every other name 5 bytes.
      addRow(arrayOf<Any>(uri.lastPathSegment!!, if (uri.lastPathSegment == "big") 60L shl 20 else 5L))
    }
  override fun getType(uri: Uri) = "image/png"
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    if (uri.lastPathSegment == "denied") throw SecurityException("denied")
    // Each open gets a fresh temp file of the five bytes "bytes", which matches the reported size.
    // empty stays zero-length although query still claims 5.
    val file = File.createTempFile("shared", null).apply { if (uri.lastPathSegment != "empty") writeText("bytes") }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  }
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PrilaBexShareModuleTest {
  /**
   * The authority sharer is the host that shared() builds URIs for.
   */
  init { Robolectric.setupContentProvider(SharingProvider::class.java, "sharer") }

  private fun shared(name: String) = Uri.parse("content://sharer/$name")

  private fun AppHarness.pending() = JSONArray(call("PrilaBexShare", "pendingShares") as String).let { list -> (0 until list.length()).map(list::getJSONObject) }

  private fun JSONObject.reasons() = getJSONArray("failures").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("reason") } }

  @Test
  fun aShareAtLaunchIsImportedOnceWithItsTextAndFile() {
    val sent = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared("photo"))
      .putExtra(Intent.EXTRA_SUBJECT, "Trip").putExtra(Intent.EXTRA_TEXT, "Look")
    // The activity gets a copy, so sent can launch the activities built later.
    val app = AppHarness.start(Intent(sent))
    // Turned before JavaScript reads it, the activity keeps the unread share.
    app.controller.recreate()

    val share = app.pending().single()
    // Reading the list twice returns the same single entry, so reading does not consume the share.
    assertEquals(share.toString(), app.pending().single().toString())
    // Restored after the process was lost, or relaunched from recents, the activity is handed the
    // share again without its marker.
    val state = Bundle().also { app.controller.pause().saveInstanceState(it) }
    // The restored activity gets both the saved state and the original intent, and the share is
    // still not duplicated.
    Robolectric.buildActivity(MainActivity::class.java, Intent(sent)).setup(state)
    assertEquals(share.toString(), app.pending().single().toString())
    Robolectric.buildActivity(MainActivity::class.java, Intent(sent).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).setup()
    assertEquals(share.toString(), app.pending().single().toString())
    // The subject and the text are joined with a newline.
    assertEquals("Trip\nLook", share.getString("text"))
    assertEquals(0, share.getInt("failed"))
    val file = share.getJSONArray("files").getJSONObject(0)
    // The stored name gains .png, matching the provider's image/png type; the path is a file URI
    // to the copied bytes.
    assertEquals("photo.png", file.getString("fileName"))
    assertEquals(5, file.getLong("fileSize"))
    assertEquals("bytes", File(Uri.parse(file.getString("path")).path!!).readText())
  }

  @Test
  fun aNewShareIsAnnouncedAndRecordsEachFailure() {
    val app = AppHarness.start()
    // In order these are accepted, a file URI, an oversized stream, an empty one, a refused one,
    // and two more that fail with limit.
    val streams = listOf(shared("a"), Uri.parse("file:///etc/hosts"), shared("big"), shared("empty"), shared("denied"), shared("b"), shared("c"))
    app.controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(streams)))
    val deadline = System.currentTimeMillis() + 10_000
    // Idles the main looper until the announcement arrives or 10 seconds pass.
    while (app.events.isEmpty() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()

    // Exactly one onIncoming event, with an empty payload.
    assertEquals(listOf(Triple("PrilaBexShare", "onIncoming", emptyMap<String, Any?>())), app.events)
    val share = app.pending().single()
    // Besides pending.json the folder holds only the accepted file, prefixed with its index, so
    // failed streams leave nothing behind.
    assertEquals(listOf("0-a.png"), File(Uri.parse(share.getJSONArray("files").getJSONObject(0).getString("path")).path!!).parentFile!!.list()!!.filter { it != "pending.json" })
    assertEquals(listOf("unsupported", "too_large", "empty", "denied", "limit", "limit"), share.reasons())
  }

  @Test
  fun finishImportDeletesAShareAndPendingSharesSweepsWeekOldEntries() {
    val app = AppHarness.start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"))
    val inbox = File(app.application.noBackupFilesDir, "system-share-inbox")
    val id = app.pending().single().getString("sourceId")
    // One week in milliseconds.
    val week = 7 * 24 * 3600 * 1000L
    // stale has a pending.json dated a week and a minute back; orphan has no pending.json but an
    // old modification time; young is a minute short of a week.
    val stale = File(inbox, "stale").apply { mkdirs(); File(this, "pending.json").writeText("""{"sourceId":"stale","createdAt":${System.currentTimeMillis() - week - 60_000}}""") }
    val orphan = File(inbox, "orphan").apply { mkdirs(); setLastModified(System.currentTimeMillis() - week - 60_000) }
    val young = File(inbox, "young").apply { mkdirs(); setLastModified(System.currentTimeMillis() - week + 60_000) }

    // Listing sweeps stale and orphan but keeps young, and lists only the real share.
    assertEquals(listOf(id), app.pending().map { it.getString("sourceId") })
    assertFalse(stale.exists() || orphan.exists())
    assertTrue(young.exists())

    // A share id that climbs out of the inbox is refused with ERR_UNEXPECTED.
    val refused = assertThrows(JsRejection::class.java) { app.call("PrilaBexShare", "finishImport", "../$id", emptyList<String>()) }
    assertEquals("ERR_UNEXPECTED", refused.code)
    // finishImport with an empty list deletes the share's folder.
    app.call("PrilaBexShare", "finishImport", id, emptyList<String>())
    assertFalse(File(inbox, id).exists())
    assertEquals(emptyList<JSONObject>(), app.pending())
  }

  /**
   * Ann's peer id has a space to check encoding, and AVATAR is swapped for a file URI in the test.
   * Bob has no avatar.
   */
  private val rows = """[{"conversationId":"c1","accountId":"acc1","name":"Ann","peerId":"p 1","avatarUri":"AVATAR"},
    {"conversationId":"c2","accountId":"acc1","name":"Bob","peerId":"p2"}]"""

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun suggestionsArePublishedAsLongLivedShareShortcutsWithAvatars() {
    val app = AppHarness.start()
    val avatar = File(app.application.cacheDir, "ann.png").apply {
      outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    val manager = app.application.getSystemService(ShortcutManager::class.java)!!
    fun published() = manager.dynamicShortcuts.sortedBy(ShortcutInfo::getRank)
    // Binding the account first is required; unbound, replaceSuggestions publishes nothing.
    app.call("PrilaBexShare", "bindAccount", "acc1")
    val stored = rows.replace("AVATAR", Uri.fromFile(avatar).toString())
    app.call("PrilaBexShare", "replaceSuggestions", "acc1", stored)

    // Shortcut ranks follow row order.
    val (ann, bob) = published()
    assertEquals(listOf("prilabex-share:c1", "prilabex-share:c2"), listOf(ann.id, bob.id))
    assertTrue(ann.isLongLived)
    assertEquals(setOf("net.prilabex.share.PRIVATE"), ann.categories)
    // The space in the peer id is percent-encoded in the deep link.
    assertEquals("prilabex-familiar://personal-dm/p%201", ann.intent!!.dataString)
    assertEquals(MainActivity::class.java.name, ann.intent!!.component!!.className)
    assertEquals(20, ann.icon!!.bitmap.width)
    // Ann keeps her 20-pixel avatar, while Bob, having none, gets a 96-pixel generated icon.
    assertEquals(96, bob.icon!!.bitmap.width)
    // readSuggestions returns the stored string exactly; an account with nothing stored gives an
    // empty array.
    assertEquals(stored, app.call("PrilaBexShare", "readSuggestions", "acc1"))
    assertEquals("[]", app.call("PrilaBexShare", "readSuggestions", "acc2"))

    // Replacing the rows also unpublishes the shortcut of the row dropped.
    app.call("PrilaBexShare", "replaceSuggestions", "acc1", """[{"conversationId":"c2","accountId":"acc1","name":"Bob","peerId":"p2"}]""")
    assertEquals(listOf("prilabex-share:c2"), published().map { it.id })
    app.call("PrilaBexShare", "clearSuggestions")
    assertEquals(emptyList<ShortcutInfo>(), published())
    assertEquals("[]", app.call("PrilaBexShare", "readSuggestions", "acc1"))
  }

  @Test
  fun suggestionsAreRefusedForOtherAccountsDisabledAccountsAndMoreThanSixRows() {
    val app = AppHarness.start()
    val manager = app.application.getSystemService(ShortcutManager::class.java)!!
    fun ids() = manager.dynamicShortcuts.map { it.id }.sorted()
    app.call("PrilaBexShare", "replaceSuggestions", "acc1", rows)
    assertEquals(emptyList<String>(), ids())
    app.call("PrilaBexShare", "bindAccount", "acc1")
    app.call("PrilaBexShare", "replaceSuggestions", "acc1", rows)

    // A refused call leaves what was published and stored as it was.
    assertThrows(JsRejection::class.java) {
      // A row whose accountId differs from the call's account is refused.
      app.call("PrilaBexShare", "replaceSuggestions", "acc1", """[{"conversationId":"c1","accountId":"acc2","name":"Ann","peerId":"p1"}]""")
    }
    val seven = (1..7).joinToString(",", "[", "]") { """{"conversationId":"x$it","accountId":"acc1","name":"N","peerId":"p"}""" }
    // Seven rows exceed the six allowed and are refused as a whole.
    assertThrows(JsRejection::class.java) { app.call("PrilaBexShare", "replaceSuggestions", "acc1", seven) }
    assertEquals(listOf("prilabex-share:c1", "prilabex-share:c2"), ids())
    assertEquals(rows, app.call("PrilaBexShare", "readSuggestions", "acc1"))

    // Disabling clears the published shortcuts, and later replacements publish nothing.
    app.call("PrilaBexShare", "setEnabled", "acc1", false)
    assertEquals(false, app.call("PrilaBexShare", "enabled", "acc1"))
    assertEquals(emptyList<String>(), ids())
    app.call("PrilaBexShare", "replaceSuggestions", "acc1", rows)
    assertEquals(emptyList<String>(), ids())
  }
}
