/*
 * Publishes up to six conversation suggestions as long-lived sharing shortcuts tied to one bound
 * account, and imports content shared into the app through SEND and SEND_MULTIPLE intents. Imports
 * go into a private inbox for the JavaScript side to collect. receive copies each shared stream
 * with copyShared into a per-share UUID directory, then publishes pending.json by rename;
 * pendingShares lists those directories and finishImport deletes one. Shortcut state lives in
 * shared preferences under "account", "enabled:<id>" and "rows", and clear removes the shortcuts
 * both from the platform and from the stored rows. replaceSuggestions has no effect until
 * bindAccount stores the same account id.
 */
package net.prilabex.share

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/** Set on an intent whose share has been imported, so that it is not imported again. */
internal const val SHARE_RECEIVED_EXTRA = "net.prilabex.share.received"

class PrilaBexShareModule : Module() {
  /**
   * Throws when the React context is absent, so every member that touches context fails the same
   * way.
   */
  private val context get() = requireNotNull(appContext.reactContext)
  private val prefs get() = context.getSharedPreferences("prilabex-system-share", Context.MODE_PRIVATE)
  /**
   * Marks shortcut ids owned by this module; clear filters on it, and receive strips it to recover
   * a conversation id.
   */
  private val prefix = "prilabex-share:"
  /**
   * Runs background imports from OnNewIntent one at a time; receive is also synchronized because
   * pendingShares calls it from another thread.
   */
  private val ioExecutor = Executors.newSingleThreadExecutor()

  private fun avatar(name: String, uri: String?): Bitmap {
    if (uri?.startsWith("file://") == true) {
      val path = Uri.parse(uri).path
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // A bounds-only decode fills outWidth and outHeight without allocating pixels; an
      // undecodable file fails the range check and falls through.
      BitmapFactory.decodeFile(path, bounds)
      if (bounds.outWidth in 1..512 && bounds.outHeight in 1..512) {
        BitmapFactory.decodeFile(path)?.let { return it }
      }
    }
    val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(225, 238, 232) }
    canvas.drawCircle(48f, 48f, 48f, paint)
    paint.color = Color.rgb(63, 112, 95)
    paint.textSize = 40f
    paint.textAlign = Paint.Align.CENTER
    // Takes the first whole code point, so a surrogate-pair character stays intact; an empty name
    // uses 63, which is '?'.
    val initial = String(Character.toChars(name.codePoints().findFirst().orElse(63))).uppercase()
    // ascent is negative and descent positive, so with ascent -37 and descent 10 the baseline is
    // 48 + 13.5, which centres the glyph vertically.
    canvas.drawText(initial, 48f, 48f - (paint.ascent() + paint.descent()) / 2, paint)
    return bitmap
  }
  /**
   * Recreates the directory on every access, so later file writes don't fail if it was removed.
   */
  private val inbox get() = File(context.noBackupFilesDir, "system-share-inbox").also { it.mkdirs() }

  override fun definition() = ModuleDefinition {
    Name("PrilaBexShare")
    Events("onIncoming")

    // Replaces the activity intent so a later pendingShares sees it; the event is sent even when
    // receive throws, because runCatching swallows the error.
    OnNewIntent { intent ->
      appContext.currentActivity?.intent = intent
      ioExecutor.execute {
        runCatching { receive(intent) }
        sendEvent("onIncoming", emptyMap<String, Any?>())
      }
    }
    OnDestroy { ioExecutor.shutdown() }

    AsyncFunction("bindAccount") { accountId: String? ->
      if (prefs.getString("account", null) != accountId) {
        clear()
        prefs.edit().putString("account", accountId).commit()
      }
    }
    // An account that was never set reads as enabled.
    AsyncFunction("enabled") { accountId: String -> prefs.getBoolean("enabled:$accountId", true) }
    AsyncFunction("setEnabled") { accountId: String, enabled: Boolean ->
      prefs.edit().putBoolean("enabled:$accountId", enabled).commit()
      if (!enabled) clear()
    }
    AsyncFunction("readSuggestions") { accountId: String ->
      if (prefs.getString("account", null) == accountId) prefs.getString("rows", "[]") ?: "[]" else "[]"
    }
    AsyncFunction("replaceSuggestions") { accountId: String, rowsJson: String ->
      if (prefs.getString("account", null) != accountId || !prefs.getBoolean("enabled:$accountId", true)) return@AsyncFunction
      val rows = JSONArray(rowsJson)
      // More than six rows throws before any shortcut is touched.
      require(rows.length() <= 6)
      val previous = runCatching { JSONArray(prefs.getString("rows", "[]")) }.getOrDefault(JSONArray())
      // newIds stays index-aligned with rows, so newIds[index] belongs to rows[index].
      val newIds = (0 until rows.length()).map { prefix + rows.getJSONObject(it).getString("conversationId") }
      val oldIds = (0 until previous.length()).map { prefix + previous.getJSONObject(it).getString("conversationId") }
      // Throws when the package has no launchable activity.
      val baseIntent = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
      val launchComponent = baseIntent.component!!
      val shortcuts = (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        // Every row must carry the bound account, or the whole call fails.
        require(row.getString("accountId") == accountId)
        val label = row.getString("name").take(256)
        val id = newIds[index]
        val person = Person.Builder().setName(label).setKey(row.getString("peerId")).build()
        // The shortcut id extra uses the same prefixed form that receive looks for on incoming
        // share intents.
        val intent = chatIntent(launchComponent, row.getString("peerId")).putExtra(ShortcutManagerCompat.EXTRA_SHORTCUT_ID, id)
        val shortcut = ShortcutInfoCompat.Builder(context, id)
          .setShortLabel(label).setLongLabel(label).setIntent(intent)
          .setCategories(setOf("net.prilabex.share.PRIVATE")).setLongLived(true)
          .setPerson(person).setRank(index)
        // The avatar is decoded or drawn again on every call, for every row.
        shortcut.setIcon(IconCompat.createWithBitmap(avatar(label, row.optString("avatarUri"))))
        shortcut.build()
      }
      // Only ids that are no longer suggested are removed; ids that stay are overwritten by the
      // add below.
      ShortcutManagerCompat.removeDynamicShortcuts(context, oldIds.filterNot { it in newIds })
      ShortcutManagerCompat.removeLongLivedShortcuts(context, oldIds.filterNot { it in newIds })
      // Available slots are the per-activity maximum minus manifest shortcuts, clamped to 0..6. A
      // maximum of 15 with 2 manifest shortcuts gives 6; a maximum of 4 with 5 gives 0.
      val activityLimit = min(6, max(0, ShortcutManagerCompat.getMaxShortcutCountPerActivity(context) - ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_MANIFEST).size))
      // Re-enables ids that clear may have disabled earlier.
      ShortcutManagerCompat.enableShortcuts(context, shortcuts.take(activityLimit))
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts.take(activityLimit))
      // The full input is stored even when fewer shortcuts were added, so clear can later remove
      // every id the rows name.
      prefs.edit().putString("rows", rowsJson).commit()
      Unit
    }
    AsyncFunction("clearSuggestions") {
      clear()
      // Also unbinds the account, so readSuggestions returns [] and replaceSuggestions is ignored
      // until bindAccount runs again.
      prefs.edit().remove("account").commit()
    }
    AsyncFunction("protectPayloadDirectory") {
      // No-op on Android.
    }
    AsyncFunction("pendingShares") {
      // Catches a share in the current activity intent that never came through OnNewIntent; here
      // any exception reaches the caller.
      receive(appContext.currentActivity?.intent)
      val result = JSONArray()
      // Oldest directories come first.
      inbox.listFiles()?.filter { it.isDirectory }?.sortedBy { it.lastModified() }?.forEach {
        val pending = File(it, "pending.json")
        if (!pending.exists()) {
          // A directory without pending.json was never published; it is kept for seven days
          // (604,800,000 ms) and then deleted.
          if (System.currentTimeMillis() - it.lastModified() > 7 * 24 * 60 * 60 * 1000L) it.deleteRecursively()
          return@forEach
        }
        // Unparseable metadata is skipped but left on disk.
        val value = runCatching { JSONObject(pending.readText()) }.getOrNull() ?: return@forEach
        // A missing createdAt reads as 0, so that share counts as expired and is deleted.
        if (System.currentTimeMillis() - value.optLong("createdAt") > 7 * 24 * 60 * 60 * 1000L) {
          it.deleteRecursively()
        } else result.put(value)
      }
      result.toString()
    }
    AsyncFunction("finishImport") { shareId: String, _: List<String> ->
      require(shareId.matches(Regex("[a-fA-F0-9-]{36}")))
      File(inbox, shareId).deleteRecursively()
      Unit
    }
  }

  /**
   * Returns the record of one copied file, or throws; name and size from the query are
   * best-effort, and a failed query leaves "attachment" and -1.
   */
  private fun copyShared(uri: Uri, directory: File, index: Int, diagnostic: JSONObject): JSONObject {
    if (uri.scheme != "content") throw ShareItemException("unsupported")
    var name = "attachment"
    var size = -1L
    runCatching {
      context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
          val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
          val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
          if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
        }
      }
    }
    val mimeType = runCatching { context.contentResolver.getType(uri) }.getOrNull()
    val normalizedMimeType = mimeType?.takeUnless { '*' in it }
    diagnostic.put("mimeType", normalizedMimeType ?: "")
    // A reported size over 50 MiB is rejected before copying; an unknown size (-1) passes and is
    // checked during the copy.
    if (size > 50L * 1024 * 1024) throw ShareItemException("too_large")
    // Slashes, backslashes and control characters become underscores, and the result is capped at
    // 120 characters, so "a/b.txt" becomes "a_b.txt".
    val cleaned = name.replace(Regex("[\\\\/\\x00-\\x1f\\x7f]"), "_").take(120).ifBlank { "attachment" }
    // An extension is added only when the name has no dot and the type is known, e.g. "photo" with
    // image/jpeg becomes "photo.jpg".
    val fileName = if ('.' !in cleaned && normalizedMimeType != null) {
      MimeTypeMap.getSingleton().getExtensionFromMimeType(normalizedMimeType)?.let { "$cleaned.$it" } ?: cleaned
    } else cleaned
    // The index prefix keeps names distinct within one share, e.g. "0-photo.jpg" and
    // "1-photo.jpg".
    val destination = File(directory, "$index-$fileName")
    try {
      val input = context.contentResolver.openInputStream(uri)
        ?: throw IllegalArgumentException("share_stream")
      input.use { stream ->
        destination.outputStream().use { output ->
          val buffer = ByteArray(64 * 1024)
          var written = 0L
          while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            written += read
            // Counting the bytes actually read also catches providers that under-report or omit
            // the size.
            if (written > 50L * 1024 * 1024) throw ShareItemException("too_large")
            output.write(buffer, 0, read)
          }
          // A zero-byte stream is rejected as empty.
          if (written <= 0) throw ShareItemException("empty")
          // A mismatch is only noted; the size returned is the count of bytes written.
          if (size >= 0 && size != written) diagnostic.put("sizeMismatch", true)
          size = written
        }
      }
    } catch (error: Exception) {
      // Removes a partial file on any failure, then rethrows so receive can classify the error.
      destination.delete()
      throw error
    }

    return JSONObject()
      .put("path", Uri.fromFile(destination).toString())
      .put("fileName", fileName)
      .put("mimeType", normalizedMimeType ?: "application/octet-stream")
      .put("fileSize", size)
  }

  /**
   * reason becomes the failure reason that receive records for the item.
   */
  private class ShareItemException(val reason: String) : Exception(reason)

  /**
   * Returns early for a null intent, an intent already imported, or an action other than the two
   * send actions.
   */
  @Synchronized private fun receive(incoming: Intent?) {
    val intent = incoming ?: return
    if (intent.getBooleanExtra(SHARE_RECEIVED_EXTRA, false)) return
    if (intent.action !in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) return
    /**
     * API 33 and later use the typed getters; older versions use the deprecated untyped ones.
     */
    val streams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (intent.action == Intent.ACTION_SEND_MULTIPLE)
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: arrayListOf()
      else arrayListOf<Uri>().also { list -> intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let(list::add) }
    } else if (intent.action == Intent.ACTION_SEND_MULTIPLE)
      @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: arrayListOf()
    else @Suppress("DEPRECATION") arrayListOf<Uri>().also { intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(it::add) }
    /**
     * clipData is consulted only when EXTRA_STREAM yields no URIs.
     */
    if (streams.isEmpty()) {
      val clip = intent.clipData
      if (clip != null) for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(streams::add)
    }
    /**
     * A non-blank title is preferred over the subject.
     */
    val subject = intent.getCharSequenceExtra(Intent.EXTRA_TITLE)?.toString()?.takeIf(String::isNotBlank)
      ?: intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT)?.toString()?.takeIf(String::isNotBlank)
    val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)
    /**
     * distinct drops text identical to the subject; the parts are joined by a newline and capped
     * at 32,000 characters.
     */
    val combinedText = listOfNotNull(subject, text?.toString()).distinct().joinToString("\n").take(32_000)
    /**
     * With nothing to import, no directory is created and the intent stays unmarked.
     */
    if (combinedText.isBlank() && streams.isEmpty()) return
    val id = UUID.randomUUID().toString()
    val directory = File(inbox, id).also { it.mkdirs() }
    try {
      val files = JSONArray()
      var failed = 0
      val failureReasons = JSONArray()
      val diagnostics = JSONArray()
      streams.forEachIndexed { index, uri ->
        val diagnostic = JSONObject().put("scheme", uri.scheme ?: "")
        // Only the first five streams are copied; every later one is recorded with the reason
        // "limit".
        val error = if (index >= 5) "limit" else {
          try {
            files.put(copyShared(uri, directory, index, diagnostic))
            null
          } catch (failure: ShareItemException) {
            failure.reason
          } catch (failure: SecurityException) {
            diagnostic.put("error", "SecurityException")
            "denied"
          } catch (failure: Exception) {
            diagnostic.put("error", failure.javaClass.simpleName.take(60))
            "unreadable"
          }
        }
        diagnostic.put("result", if (error == null) "ok" else "failed")
        if (error != null) {
          diagnostic.put("reason", error)
          failed += 1
          failureReasons.put(JSONObject().put("reason", error))
        }
        diagnostics.put(diagnostic)
      }
      // A target is set only when the shortcut id carries this module's prefix.
      val explicitTarget = intent.getStringExtra(ShortcutManagerCompat.EXTRA_SHORTCUT_ID)?.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)
      val metadata = JSONObject()
        .put("sourceId", id)
        .put("text", combinedText)
        .put("files", files)
        .put("createdAt", System.currentTimeMillis())
        .put("failed", failed)
        .put("failures", failureReasons)
        .put("diagnostics", JSONObject()
          .put("version", 1)
          .put("platform", "android")
          .put("items", diagnostics)
          .put("read", files.length())
          .put("failed", failed))
        .apply {
          if (explicitTarget != null) {
            put("targetId", explicitTarget)
            // When no account is bound, the null value leaves targetAccountId out of the JSON.
            put("targetAccountId", prefs.getString("account", null))
          }
        }
      // Writing to a temporary file and then renaming it means pendingShares never parses a
      // half-written pending.json; a failed rename throws.
      val temporary = File(directory, "pending.tmp")
      temporary.writeText(metadata.toString())
      require(temporary.renameTo(File(directory, "pending.json"))) { "share_publish" }
      // The intent is marked only after publishing, so a failed import can be retried from the
      // same intent.
      intent.putExtra(SHARE_RECEIVED_EXTRA, true)
    } catch (error: Exception) {
      // Any failure removes the whole share directory, including files already copied.
      directory.deleteRecursively()
      throw error
    }
  }

  private fun chatIntent(launchComponent: ComponentName, peerId: String): Intent {
    val resource = context.resources.getIdentifier("prilabex_share_scheme", "string", context.packageName)
    val configuredScheme = if (resource == 0) "" else context.getString(resource)
    if (!configuredScheme.matches(Regex("^[a-z][a-z0-9+.-]{2,63}$"))) {
      return Intent(Intent.ACTION_MAIN).setComponent(launchComponent)
    }
    return Intent(Intent.ACTION_VIEW, Uri.parse("$configuredScheme://personal-dm/${Uri.encode(peerId)}"))
      .setComponent(launchComponent)
  }

  /**
   * Pinned shortcuts are rewritten into generic launcher shortcuts, because removal calls don't
   * drop them; the remaining shortcuts are removed and disabled, and the stored rows are dropped.
   */
  private fun clear() {
    val existing = ShortcutManagerCompat.getShortcuts(
      context,
      ShortcutManagerCompat.FLAG_MATCH_DYNAMIC or ShortcutManagerCompat.FLAG_MATCH_PINNED or ShortcutManagerCompat.FLAG_MATCH_CACHED
    ).filter { it.id.startsWith(prefix) }
    val ids = existing.map { it.id }
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    var pinnedError: Exception? = null
    if (launchIntent != null) {
      try {
        val updates = existing.filter(ShortcutInfoCompat::isPinned).map { shortcut ->
          ShortcutInfoCompat.Builder(context, shortcut.id)
            .setShortLabel("PrilaBex")
            .setLongLabel("PrilaBex")
            .setIntent(Intent(launchIntent))
            .setCategories(emptySet())
            .setPersons(emptyArray())
            .setLongLived(false)
            .setIcon(IconCompat.createWithResource(context, context.applicationInfo.icon))
            .build()
        }
        // A false result from the update counts as an error.
        if (updates.isNotEmpty() && !ShortcutManagerCompat.updateShortcuts(context, updates))
          throw IllegalStateException("share_clear_pinned")
      } catch (error: Exception) {
        // The error is held so that removal below still runs.
        pinnedError = error
      }
    }
    val retained = runCatching { JSONArray(prefs.getString("rows", "[]")) }.getOrDefault(JSONArray())
    val retainedIds = (0 until retained.length()).map { prefix + retained.getJSONObject(it).getString("conversationId") }
    // Adding the stored ids also covers shortcuts that the platform no longer reports.
    val allIds = (ids + retainedIds).distinct()
    ShortcutManagerCompat.removeDynamicShortcuts(context, allIds)
    ShortcutManagerCompat.removeLongLivedShortcuts(context, allIds)
    if (allIds.isNotEmpty()) ShortcutManagerCompat.disableShortcuts(context, allIds, null)
    prefs.edit().remove("rows").commit()
    // The pinned-update error is rethrown only after every cleanup step has run.
    pinnedError?.let { throw it }
  }
}
