/*
 * Exposes an Expo native module that mirrors an account's chat contacts into Android launcher
 * shortcuts and wipes them when the feature is turned off or the account changes. All state lives
 * in one private SharedPreferences file: a per-account enabled flag, the current account, and a
 * JSON array of published chat shortcut ids. publishContacts must record an account before donate
 * reports anything, because donate does nothing without a stored account. removeChatShortcuts is
 * the shared cleanup path used by setEnabled, account switches, publishing with the tab off and
 * clearPersonal.
 */
package net.prilabex.systemactions

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri

import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONArray

class PrilaBexSystemActionsModule : Module() {
    /**
     * Every chat shortcut id is this prefix plus the contact id, which lets removeChatShortcuts
     * pick them out of all shortcuts by prefix.
     */
    private val prefix = "prilabex-sa-chat:"
    /**
     * Maps a donate type to a non-chat shortcut id; a type missing here makes donate report
     * nothing.
     */
    private val staticIds = mapOf(
        "new-dm" to "fd_new_dm",
        "myspace" to "fd_myspace",
        "new-work-item" to "fd_new_work_item",
        "scan" to "fd_scan",
    )

    /**
     * Throws when the React context is gone, so every method touching prefs or shortcuts needs a
     * live context.
     */
    private val context: Context
        get() = requireNotNull(appContext.reactContext)

    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("prilabex-system-actions", Context.MODE_PRIVATE)

    /**
     * An account with no stored flag counts as enabled.
     */
    private fun enabled(account: String) = prefs.getBoolean("enabled:$account", true)

    /**
     * Looks up the scheme as a string resource by name; a zero id means the resource is absent,
     * and publishContacts then removes chat shortcuts instead of publishing.
     */
    private fun scheme(): String? {
        val id = context.resources.getIdentifier("prilabex_sa_scheme", "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }

    private fun initialIcon(name: String): Bitmap {
        val bitmap = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(84, 104, 142) }
        canvas.drawCircle(72f, 72f, 72f, paint)
        paint.color = Color.WHITE
        paint.textSize = 144f * 0.46f
        paint.textAlign = Paint.Align.CENTER
        val trimmed = name.trim()
        // Takes the first code point rather than the first char so a surrogate pair is not split;
        // a blank name draws "?".
        val glyph = if (trimmed.isEmpty()) "?" else trimmed.substring(0, trimmed.offsetByCodePoints(0, 1))
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyph is centred on y = 72.
        canvas.drawText(glyph.uppercase(), 72f, 72f - (paint.descent() + paint.ascent()) / 2f, paint)
        return bitmap
    }

    private fun removeChatShortcuts() {
        val existing = ShortcutManagerCompat.getShortcuts(
            context,
            ShortcutManagerCompat.FLAG_MATCH_DYNAMIC or ShortcutManagerCompat.FLAG_MATCH_PINNED or ShortcutManagerCompat.FLAG_MATCH_CACHED
        )
            .filter { it.id.startsWith(prefix) }
        val storedArray = runCatching { JSONArray(prefs.getString("chatIds", "[]")) }.getOrDefault(JSONArray())
        // Unites ids the launcher still reports with ids saved in prefs, so saved shortcuts are
        // removed even when not returned above; a corrupt saved array counts as empty.
        val ids = (existing.map { it.id } + (0 until storedArray.length()).map { storedArray.getString(it) }).distinct()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // A failure while rewriting pinned shortcuts is swallowed so the removal below still runs.
        runCatching {
            if (launch != null) {
                // Pinned chat shortcuts become plain app launchers without personal data
                val pinned = existing.filter { it.isPinned }.map { old ->
                    ShortcutInfoCompat.Builder(context, old.id)
                        .setShortLabel("PrilaBex").setLongLabel("PrilaBex")
                        .setIntent(Intent(launch)).setPersons(emptyArray<Person>())
                        .setIcon(IconCompat.createWithResource(context, context.applicationInfo.icon))
                        .build()
                }
                if (pinned.isNotEmpty()) ShortcutManagerCompat.updateShortcuts(context, pinned)
            }
        }
        if (ids.isNotEmpty()) {
            ShortcutManagerCompat.removeDynamicShortcuts(context, ids)
            // Removing drops the dynamic copies; disabling also covers pinned ones, which cannot
            // be removed.
            ShortcutManagerCompat.disableShortcuts(context, ids, null)
        }
        // commit writes synchronously, so the cleared list is stored before the call returns.
        prefs.edit().remove("chatIds").commit()
    }

    private fun clearPersonal(keepAccount: Boolean) {
        removeChatShortcuts()
        // Passing true keeps the account, so a later publish for the same account does not trigger
        // another wipe.
        if (!keepAccount) prefs.edit().remove("account").commit()
    }

    override fun definition() = ModuleDefinition {
        Name("PrilaBexSystemActions")
        AsyncFunction("setQuickActions") { _: String -> }
        AsyncFunction("enabled") { account: String -> enabled(account) }
        AsyncFunction("setEnabled") { account: String, value: Boolean ->
            prefs.edit().putBoolean("enabled:$account", value).commit()
            // Turning the flag off wipes shortcuts but keeps the stored account.
            if (!value) clearPersonal(true)
        }
        AsyncFunction("publishContacts") { requestedAccount: String, payload: String, defaultTabEnabled: Boolean ->
            if (prefs.getString("account", null) != requestedAccount) {
                clearPersonal(false)
                prefs.edit().putString("account", requestedAccount).commit()
            }
            if (enabled(requestedAccount)) {
                val array = JSONArray(payload)
                val contacts = buildList {
                    // Reads at most the first 8 entries, skipping non-objects, empty ids, ids over
                    // 128 chars and blank names; names are trimmed and cut to 64 chars, and
                    // invalid JSON throws and fails the call.
                    for (i in 0 until minOf(array.length(), 8)) {
                        val item = array.optJSONObject(i) ?: continue
                        val id = item.optString("id")
                        val name = item.optString("name").trim().take(64)
                        if (id.isNotEmpty() && id.length <= 128 && name.isNotEmpty()) add(id to name)
                    }
                }
                val scheme = scheme()
                if (!defaultTabEnabled || scheme == null) {
                    removeChatShortcuts()
                } else {
                    // Without a launch intent or component, returns without publishing and leaves
                    // chatIds unchanged.
                    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return@AsyncFunction
                    val component = launch.component ?: return@AsyncFunction
                    val manifestShortcuts = ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_MANIFEST).size
                    // Slots left per activity after the manifest shortcuts, capped at 4 and never
                    // negative; e.g. a per-activity limit of 5 with 3 manifest shortcuts leaves 2
                    // chat slots.
                    val chatLimit = maxOf(0, minOf(4, ShortcutManagerCompat.getMaxShortcutCountPerActivity(context) - manifestShortcuts))
                    val targets = contacts.take(chatLimit)
                    val ids = targets.map { prefix + it.first }
                    val old = runCatching { JSONArray(prefs.getString("chatIds", "[]")) }.getOrDefault(JSONArray())
                    // Ids saved last time but absent from this batch are removed first; e.g. saved
                    // [a, b] and new [b, c] removes only a.
                    val obsolete = (0 until old.length()).map { old.getString(it) }.filterNot { ids.contains(it) }
                    if (obsolete.isNotEmpty()) ShortcutManagerCompat.removeDynamicShortcuts(context, obsolete)
                    val shortcuts = targets.mapIndexed { rank, (id, name) ->
                        val url = "$scheme://personal-dm/${Uri.encode(id)}"
                        // setComponent sends the deep link explicitly to the launcher activity.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setComponent(component)
                        ShortcutInfoCompat.Builder(context, prefix + id)
                            .setShortLabel(name).setLongLabel(name).setIntent(intent)
                            .setPerson(Person.Builder().setName(name).setKey(id).build())
                            .setIcon(IconCompat.createWithBitmap(initialIcon(name)))
                            .setRank(rank).build()
                    }
                    if (shortcuts.isNotEmpty()) {
                        // Enabling first re-activates ids that an earlier cleanup disabled, before
                        // they are added again.
                        ShortcutManagerCompat.enableShortcuts(context, shortcuts)
                        ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts)
                    }
                    // Saves the list even when empty, since the next publish compares against it.
                    prefs.edit().putString("chatIds", JSONArray(ids).toString()).commit()
                }
            }
        }
        AsyncFunction("consumeTicket") { _: String -> null }
        AsyncFunction("donate") { type: String, targetId: String?, _: String? ->
            val storedAccount = prefs.getString("account", null)
            if (storedAccount != null && enabled(storedAccount)) {
                // A chat needs a targetId and any other type needs an entry in staticIds;
                // otherwise no id results and nothing is reported, and reporting failures are
                // ignored.
                val id = if (type == "chat") targetId?.let { prefix + it } else staticIds[type]
                if (id != null) runCatching { ShortcutManagerCompat.reportShortcutUsed(context, id) }
            }
        }
        // A full wipe that also forgets the account, so donate reports nothing until
        // publishContacts runs again.
        AsyncFunction("clearPersonal") { clearPersonal(false) }
    }
}
