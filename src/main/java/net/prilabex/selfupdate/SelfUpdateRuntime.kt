/*
 * Runs an in-app self-update. It validates an update description, downloads the APK on one
 * background thread with resumable ranged requests, and checks the file's size, SHA-256, package,
 * version and signer against the installed app. It then hands the file to a PackageInstaller
 * session, whose result comes back through handleInstallStatus. All progress lives in one private
 * SharedPreferences file: phase, error, byte count, the spec and the install session keys. Every
 * setState writes there and pushes a fresh state map to the optional emitter, and each state()
 * call first reconciles the stored phase with the file on disk, the installed version and the
 * owned session. The expected order is startDownload, which ends in "verified" on success, then
 * install, then resumeConfirmation if the installer asks for user action.
 */
package net.prilabex.selfupdate

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal object SelfUpdateRuntime {
    /**
     * One worker thread, so a queued download job never runs alongside another one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Claimed by startDownload through compareAndSet and released in the job's finally block. It
     * is also passed into the recovery snapshot so state() knows a download is in flight.
     */
    private val downloading = AtomicBoolean(false)
    /**
     * Polled before every read in the download loop. It is reset only when a new download starts,
     * so a cancel sent while idle has no lasting effect.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Volatile because it is set from the caller's thread and read on the worker thread. It
     * receives every map that setState returns.
     */
    @Volatile
    private var emitter: ((Map<String, Any?>) -> Unit)? = null
    /**
     * Held only in memory, so it is lost when the process dies. This is why state() downgrades a
     * persisted "required" confirmation to "unavailable" when this field is null.
     */
    @Volatile
    private var confirmation: Confirmation? = null

    fun setEmitter(value: ((Map<String, Any?>) -> Unit)?) { emitter = value }
    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("prilabex_self_update", Context.MODE_PRIVATE)
    /**
     * Lives under noBackupFilesDir and is created on every call, so callers never need to check
     * that it exists.
     */
    private fun updateDirectory(context: Context): File = File(context.noBackupFilesDir, "verified-self-updates").apply { mkdirs() }
    /**
     * The name combines versionCode with the first 12 hex characters of the hash. For example,
     * versionCode 42 with a hash starting "ab12cd34ef56" gives update-42-ab12cd34ef56.apk. A
     * partial file is therefore resumed only for the same build.
     */
    private fun fileFor(context: Context, spec: UpdateSpec): File = File(updateDirectory(context), "update-${spec.versionCode}-${spec.sha256.take(12)}.apk")
    /**
     * Returns the installed versionName (empty when absent) and a long version code, using the
     * PackageManager call that fits the SDK level.
     */
    private fun installedInfo(context: Context): Pair<String, Long> {
        @Suppress("DEPRECATION")
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        // From P the long code includes the major part; older devices only have the int code.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        return packageInfo.versionName.orEmpty() to versionCode
    }
    fun installed(context: Context): Map<String, Any> = installedInfo(context).let { (name, code) ->
        mapOf("packageId" to context.packageName, "versionName" to name, "versionCode" to code)
    }

    /**
     * Written with apply, so the write is asynchronous; storedSpec reads these keys back.
     */
    private fun persistSpec(context: Context, spec: UpdateSpec) {
        preferences(context).edit()
            .putString("edition", spec.edition)
            .putString("trustedOrigin", spec.trustedOrigin)
            .putString("packageId", spec.packageId)
            .putString("versionName", spec.versionName)
            .putLong("versionCode", spec.versionCode)
            .putLong("sizeBytes", spec.sizeBytes)
            .putString("sha256", spec.sha256)
            .putString("etag", spec.etag)
            .putString("downloadUrl", spec.downloadUrl)
            .apply()
    }
    /**
     * Also drops bytesDownloaded but leaves phase, error and install session keys untouched.
     */
    private fun forgetSpec(context: Context) {
        preferences(context).edit().apply {
            listOf("edition", "trustedOrigin", "packageId", "versionName", "versionCode", "sizeBytes", "sha256", "etag", "downloadUrl", "bytesDownloaded").forEach { remove(it) }
        }.apply()
    }
    /**
     * Any missing string key, or a non-positive versionCode or sizeBytes, yields null. A partly
     * written spec therefore counts as no spec at all.
     */
    private fun storedSpec(context: Context): UpdateSpec? {
        val prefs = preferences(context)
        val edition = prefs.getString("edition", null) ?: return null
        val origin = prefs.getString("trustedOrigin", null) ?: return null
        val packageId = prefs.getString("packageId", null) ?: return null
        val versionName = prefs.getString("versionName", null) ?: return null
        val versionCode = prefs.getLong("versionCode", 0L)
        val sizeBytes = prefs.getLong("sizeBytes", 0L)
        val sha256 = prefs.getString("sha256", null) ?: return null
        val etag = prefs.getString("etag", null) ?: return null
        val downloadUrl = prefs.getString("downloadUrl", null) ?: return null
        if (versionCode <= 0 || sizeBytes <= 0) return null
        return UpdateSpec(edition, origin, packageId, versionName, versionCode, sizeBytes, sha256, etag, downloadUrl)
    }

    // Class name plus the first 160 characters of the message on one line.
    private fun Throwable.detailOf(): String {
        val name = javaClass.simpleName ?: "Throwable"
        // Truncation happens before newlines are replaced, so the limit counts characters of the
        // original message.
        val text = message?.take(160)?.replace('\n', ' ')
        return if (text.isNullOrBlank()) name else "$name: $text"
    }

    /**
     * A detail is stored only together with an error; passing no error clears both error and
     * errorDetail. bytesDownloaded is overwritten only when given. The returned map comes from
     * state(), which may run recovery, so its phase can differ from the one passed in.
     */
    private fun setState(
        context: Context,
        phase: String,
        error: String? = null,
        bytesDownloaded: Long? = null,
        detail: String? = null,
    ): Map<String, Any?> {
        val editor = preferences(context).edit().putString("phase", phase)
        if (error == null) editor.remove("error") else editor.putString("error", error)
        if (error == null || detail == null) editor.remove("errorDetail") else editor.putString("errorDetail", detail)
        bytesDownloaded?.let { editor.putLong("bytesDownloaded", it) }
        editor.apply()
        // The emitter runs on whichever thread called setState, including the download worker.
        return state(context).also { emitter?.invoke(it) }
    }

    /**
     * Clears the in-memory confirmation and every install session key, plus whatever
     * SelfUpdateRelaunchRuntime.forget removes from the same editor. It does not abandon the
     * session itself, so callers abandon it first where needed. installStatus and phase are kept.
     */
    private fun clearInstallSession(context: Context) {
        confirmation = null
        preferences(context).edit()
            .let(SelfUpdateRelaunchRuntime::forget)
            .remove("installSessionId")
            .remove("installCommitRequested")
            .remove("installCommitRequestedAt")
            .remove("installCallbackToken")
            .remove("installConfirmation")
            .apply()
    }

    /**
     * Reports ABSENT when no id is stored or no session with that id is found among this app's
     * sessions. If querying the sessions throws, it reports UNKNOWN.
     */
    private fun ownedInstallSessionState(context: Context): OwnedInstallSessionState {
        val sessionId = preferences(context).getInt("installSessionId", -1)
        if (sessionId < 0) return OwnedInstallSessionState.ABSENT
        val session = try {
            context.packageManager.packageInstaller.mySessions.firstOrNull { it.sessionId == sessionId }
        } catch (e: Exception) {
            return OwnedInstallSessionState.UNKNOWN
        } ?: return OwnedInstallSessionState.ABSENT
        return inspectOwnedSessionState(context, session)
    }

    /**
     * From O, a session counts as uncommitted only while it is unsealed and, on Q and later, not
     * marked committed. Below O, it probes by opening the session: success means uncommitted, a
     * SecurityException is taken as committed, and any other exception as unknown.
     */
    private fun inspectOwnedSessionState(
        context: Context,
        session: PackageInstaller.SessionInfo,
    ): OwnedInstallSessionState {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return if (!session.isSealed && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && session.isCommitted)) {
                OwnedInstallSessionState.UNCOMMITTED
            } else {
                OwnedInstallSessionState.COMMITTED
            }
        }
        return try {
            context.packageManager.packageInstaller.openSession(session.sessionId).use { active ->
                active.names
            }
            OwnedInstallSessionState.UNCOMMITTED
        } catch (e: SecurityException) {
            OwnedInstallSessionState.COMMITTED
        } catch (e: Exception) {
            OwnedInstallSessionState.UNKNOWN
        }
    }

    /**
     * Used both as the status query and as the recovery step: every call may abandon sessions,
     * delete the APK, clear install keys or forget the spec before building the map.
     */
    fun state(context: Context): Map<String, Any?> {
        val prefs = preferences(context)
        // The confirmation intent only lives in memory. If preferences still say "required" but
        // memory is empty, for example after a process restart, this marks it unavailable and
        // records an error.
        if (prefs.getString("installConfirmation", null) == "required" && confirmation == null) {
            prefs.edit()
                .putString("installConfirmation", "unavailable")
                .putString("error", "install_confirmation_unavailable")
                .apply()
        }

        var spec = storedSpec(context)
        var phase = prefs.getString("phase", "idle") ?: "idle"
        if (spec != null) {
            val verifiedFile = fileFor(context, spec)
            val installedVersionCode = installedInfo(context).second
            val sessionId = prefs.getInt("installSessionId", -1)
            // recoverSelfUpdateState decides the actions from the current phase, whether a
            // download is running, and whether the installed code equals or exceeds the target. It
            // also uses whether the APK has the expected size (content is not checked here), the
            // owned session state and the stored error. The actions are applied in order below.
            val recovery = recoverSelfUpdateState(
                SelfUpdateRecoverySnapshot(
                    phase,
                    downloading.get(),
                    installedVersionCode == spec.versionCode,
                    installedVersionCode > spec.versionCode,
                    verifiedFile.isFile && verifiedFile.length() == spec.sizeBytes,
                    ownedInstallSessionState(context),
                    prefs.getString("error", null),
                ),
            )
            // Abandoning is attempted only when a session id is stored; a failure is logged and
            // ignored.
            if (recovery.abandonOwnedSession && sessionId >= 0) {
                Log.i("PrilaBexSelfUpdate", "recovery abandons install session $sessionId")
                try {
                    context.packageManager.packageInstaller.abandonSession(sessionId)
                } catch (error: Throwable) {
                    Log.d("PrilaBexSelfUpdate", "abandon owned session during recovery", error)
                }
            }
            if (recovery.deleteVerifiedFile) verifiedFile.delete()
            if (recovery.clearTransient) clearInstallSession(context)
            // Once recovery says the update is in place, the spec is forgotten, so every target
            // field below reports null.
            if (recovery.updateVerified) {
                forgetSpec(context)
                spec = null
            }
            // Writes only on a change, so repeated polling does not rewrite preferences. This
            // write does not notify the emitter.
            if (recovery.phase != phase ||
                recovery.error != prefs.getString("error", null)
            ) {
                prefs.edit().putString("phase", recovery.phase).apply {
                    if (recovery.error == null) remove("error") else putString("error", recovery.error)
                }.apply()
            }
            phase = recovery.phase
        }
        // Read again because recovery may have run between the two reads.
        val installedVersionCode = installedInfo(context).second
        return mapOf(
            "phase" to phase,
            "bytesDownloaded" to prefs.getLong("bytesDownloaded", 0L),
            "error" to prefs.getString("error", null),
            "errorDetail" to prefs.getString("errorDetail", null),
            "installStatus" to prefs.getInt("installStatus", Integer.MIN_VALUE).takeIf { it != Integer.MIN_VALUE },
            "confirmation" to prefs.getString("installConfirmation", null),
            "targetVersionName" to spec?.versionName,
            "targetVersionCode" to spec?.versionCode,
            "targetSizeBytes" to spec?.sizeBytes,
            "targetEdition" to spec?.edition,
            "targetTrustedOrigin" to spec?.trustedOrigin,
            "targetPackageId" to spec?.packageId,
            "targetSha256" to spec?.sha256,
            "targetEtag" to spec?.etag,
            "targetDownloadUrl" to spec?.downloadUrl,
            "installedVersionCode" to installedVersionCode,
            "relaunch" to SelfUpdateRelaunchRuntime.support(context),
        )
    }

    /**
     * Exact string comparison with the pinned URL built from versionCode and sha256. Any other
     * spelling counts as the non-pinned form.
     */
    private fun UpdateSpec.isVersionedUrl(): Boolean =
        downloadUrl == familiarVersionedUrl(versionCode, sha256)

    /** The URL of one pinned build, as startDownload checks its path. */
    private fun familiarVersionedUrl(versionCode: Long, sha256: String): String =
        "https://updates.vendor.example/download/mobile/android/builds/familiar-$versionCode-$sha256.apk"

    /**
     * Synchronized on the object, so it never overlaps install, handleInstallStatus or
     * resumeConfirmation. It runs recovery first and refuses to start while an owned install
     * session is committed or its state is unknown.
     */
    @Synchronized
    fun startDownload(context: Context, raw: Map<String, Any?>): Map<String, Any?> {
        state(context)
        when (ownedInstallSessionState(context)) {
            OwnedInstallSessionState.COMMITTED,
            OwnedInstallSessionState.UNKNOWN,
            -> return state(context)
            else -> Unit
        }
        val spec = try {
            // A missing or non-string value becomes "", and a missing or non-number value becomes
            // 0. Both then fail the checks below.
            fun string(key: String) = (raw[key] as? String)?.trim().orEmpty()
            fun long(key: String) = (raw[key] as? Number)?.toLong() ?: 0L
            UpdateSpec(
                edition = string("edition"),
                trustedOrigin = string("trustedOrigin"),
                packageId = string("packageId"),
                versionName = string("versionName"),
                versionCode = long("versionCode"),
                sizeBytes = long("sizeBytes"),
                sha256 = string("sha256").lowercase(Locale.ROOT),
                etag = string("etag"),
                downloadUrl = string("downloadUrl"),
            ).also { parsed ->
                val origin = URI(parsed.trustedOrigin)
                // A malformed origin or URL throws here, and the catch below reports it like any
                // failed check.
                val url = URI(parsed.downloadUrl)
                // The running app, the edition, the package id and the origin must each equal one
                // fixed value; any other input is rejected.
                require(context.packageName == "net.prilabex.familiar")
                require(parsed.edition == "familiar")
                require(parsed.packageId == "net.prilabex.familiar")
                require(parsed.trustedOrigin == "https://updates.vendor.example")
                require(origin.scheme == "https" && origin.host == "updates.vendor.example")
                require(origin.port == -1 && origin.userInfo == null)
                // The origin must be scheme and host only, with no path, not even a trailing
                // slash.
                require(origin.path.orEmpty().isEmpty())
                require(origin.rawQuery == null && origin.fragment == null)
                require(url.scheme == "https" && url.host == "updates.vendor.example")
                require(url.port == -1 && url.userInfo == null && url.fragment == null)
                require(parsed.versionName.isNotEmpty() && parsed.versionCode > 0 && parsed.sizeBytes > 0)
                require(parsed.sha256.matches(Regex("^[0-9a-f]{64}$")))
                // The ETag must be the quoted text "sha256-" followed by the 64-hex hash, which
                // ties the server's resume validator to the expected content.
                require(parsed.etag == "\"sha256-${parsed.sha256}\"")
                // Two URL shapes are accepted: a pinned per-build path with no query, or one fixed
                // non-pinned URL whose only query is the edition.
                if (parsed.isVersionedUrl()) {
                    require(url.path == "/download/mobile/android/builds/familiar-${parsed.versionCode}-${parsed.sha256}.apk")
                    require(url.rawQuery == null)
                } else {
                    require(url.path == "/download/mobile/android")
                    require(url.rawQuery == "edition=familiar")
                    require(parsed.downloadUrl == "https://updates.vendor.example/download/mobile/android?edition=familiar")
                }
                // Only strict upgrades pass; an equal or lower versionCode is rejected.
                require(parsed.versionCode > installedInfo(context).second)
            }
        } catch (error: Throwable) {
            Log.w("PrilaBexSelfUpdate", "update identity rejected", error)
            // Any rejection leaves the stored spec and files as they were and only records the
            // error.
            return setState(context, "error", "invalid_update_identity", detail = error.detailOf())
        }
        // Validation has already passed. If a download is running, this returns the current state
        // without persisting the new spec.
        if (!downloading.compareAndSet(false, true)) return state(context)
        cancelled.set(false)
        val target = fileFor(context, spec)
        // Deletes leftovers from other builds but keeps the target, so a partial file for the same
        // spec can be resumed.
        updateDirectory(context).listFiles()?.filter { it != target }?.forEach { it.delete() }
        persistSpec(context, spec)
        // Progress starts at the size of any partial file already on disk.
        setState(context, "downloading", bytesDownloaded = fileFor(context, spec).length())
        executor.execute {
            try {
                download(context, spec)
            } catch (error: Throwable) {
                Log.w("PrilaBexSelfUpdate", "update download failed", error)
                // download or verifyCompleteFile may already have recorded a more specific error,
                // for example verification_failed, so that error is not overwritten.
                if (state(context)["phase"] != "error") {
                    setState(context, "error", "download_failed", detail = error.detailOf())
                }
            } finally {
                downloading.set(false)
            }
        }
        return state(context)
    }

    /**
     * Sets the flag even when idle. While downloading, the phase becomes "cancelled" at once, and
     * the loop writes it again with the persisted byte count at its next check. The partial file
     * is kept for a later resume.
     */
    fun cancel(context: Context): Map<String, Any?> {
        cancelled.set(true)
        return if (downloading.get()) setState(context, "cancelled") else state(context)
    }

    /**
     * Feeds the whole file in 128 KiB chunks without finishing the digest, so more bytes can still
     * be added after it.
     */
    private fun MessageDigest.digestFile(file: File) {
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                update(buffer, 0, count)
            }
        }
    }

    /**
     * Checks size, then hash (reusing the running digest when given), moves to "verifying", then
     * runs verifyApk, which hashes the file again from disk. On any failure it deletes the file,
     * records verification_failed and rethrows, so the worker's catch keeps that error.
     */
    private fun verifyCompleteFile(
        context: Context,
        target: File,
        spec: UpdateSpec,
        completedDigest: MessageDigest? = null,
    ) {
        try {
            require(target.length() == spec.sizeBytes)
            // digest() below finishes the hash, so a completedDigest passed in must not have been
            // finished already.
            val digest = completedDigest ?: MessageDigest.getInstance("SHA-256").apply {
                digestFile(target)
            }
            // Each byte is formatted as two lower-case hex digits; a negative byte such as -1
            // becomes "ff".
            require(digest.digest().joinToString("") { "%02x".format(it) } == spec.sha256)
            setState(context, "verifying", bytesDownloaded = spec.sizeBytes)
            verifyApk(context, target, spec)
        } catch (error: Throwable) {
            Log.w("PrilaBexSelfUpdate", "update verification failed", error)
            target.delete()
            setState(context, "error", "verification_failed", detail = error.detailOf())
            throw error
        }
        setState(context, "verified", bytesDownloaded = spec.sizeBytes)
    }

    private fun download(context: Context, spec: UpdateSpec) {
        val target = fileFor(context, spec)
        // The length of an existing partial file is the resume offset.
        var downloaded = if (target.isFile) target.length() else 0L
        // A file longer than expected cannot be a prefix of the build, so it is discarded and the
        // download restarts from zero.
        if (downloaded < 0 || downloaded > spec.sizeBytes) {
            target.delete()
            downloaded = 0L
        }
        // A complete-sized file is verified without touching the network.
        if (downloaded == spec.sizeBytes) {
            verifyCompleteFile(context, target, spec)
            return
        }
        // Room for the rest of the download plus one more copy of the APK.
        val requiredSpace = spec.sizeBytes - downloaded + spec.sizeBytes
        // For example, a 100 MB APK with 40 MB already present needs 60 + 100 = 160 MB free.
        if (updateDirectory(context).usableSpace < requiredSpace) {
            setState(context, "error", "insufficient_storage", bytesDownloaded = downloaded)
            return
        }
        val digest = MessageDigest.getInstance("SHA-256")
        val versionedUrl = spec.isVersionedUrl()
        val connection = (URL(spec.downloadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Redirects are not followed, and any 3xx response fails below, so bytes come only
            // from the URL that was checked.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
            // Asks for no compression, so byte offsets and the length match the raw APK.
            setRequestProperty("Accept-Encoding", "identity")
            if (downloaded > 0) {
                // Resumes at the first missing byte; with 1048576 bytes present, the header is
                // "bytes=1048576-".
                setRequestProperty("Range", "bytes=$downloaded-")
                // Only the latest URL needs ETag-based resume validation.
                if (!versionedUrl) setRequestProperty("If-Range", spec.etag)
            }
        }
        connection.connect()
        val status = connection.responseCode
        if (status in 300..399) throw IllegalStateException("redirect_rejected")
        // A 416 discards the partial file so the next attempt starts from zero.
        if (status == 416) {
            target.delete()
            throw IllegalStateException("range_not_satisfiable")
        }
        // Resuming needs both a partial file and a 206 reply. A 200 restarts the download from
        // zero, which is how a server answers an If-Range mismatch, and any other status fails.
        val resuming = downloaded > 0 && status == 206
        if (status != 200 && !resuming) throw IllegalStateException("http_$status")
        if (resuming) {
            // The returned range must begin exactly where the local file ends.
            require((connection.getHeaderField("Content-Range") ?: "").startsWith("bytes $downloaded-"))
            val etag = connection.getHeaderField("ETag")
            // The pinned URL accepts a missing, strong or weak ETag. The non-pinned URL requires
            // an exact match because its content can change.
            if (versionedUrl) {
                require(etag == null || etag == spec.etag || etag == "W/${spec.etag}")
            } else {
                require(etag == spec.etag)
            }
        } else {
            // On a 200 the offset resets, so the stream below opens without append and overwrites
            // the file.
            downloaded = 0L
        }
        val contentType = (connection.contentType ?: "").lowercase(Locale.ROOT)
        // Rejects HTML bodies such as error pages served with a success status.
        require(!contentType.contains("text/html"))
        // On resume, the running hash must first cover the bytes already on disk, so the final
        // digest spans the whole file.
        if (resuming) digest.digestFile(target)

        // Tracks the bytes written so far, which are reported if a cancel stops the loop.
        var persisted = downloaded
        FileOutputStream(target, downloaded > 0).use { output ->
            connection.inputStream.use { input ->
                val buffer = ByteArray(128 * 1024)
                var lastEmitted = downloaded
                while (true) {
                    // Cancelling returns without verifying. The partial file stays for a later
                    // resume.
                    if (cancelled.get()) {
                        setState(context, "cancelled", bytesDownloaded = persisted)
                        return
                    }
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    downloaded += count
                    persisted = downloaded
                    // Too many bytes abort the download. The next attempt sees a file larger than
                    // sizeBytes and deletes it.
                    if (downloaded > spec.sizeBytes) throw IllegalStateException("oversized")
                    // Emits roughly every 512 KiB and once at completion; a 1.2 MiB file reports
                    // near 512 KiB, near 1 MiB, and at the end.
                    if (downloaded - lastEmitted >= 512 * 1024 || downloaded == spec.sizeBytes) {
                        setState(context, "downloading", bytesDownloaded = downloaded)
                        lastEmitted = downloaded
                    }
                }
                // Flushes the file to storage before verification reads it back.
                output.fd.sync()
            }
        }
        connection.disconnect()
        // If the stream ended early, the size check inside fails, the file is deleted and the
        // error is recorded.
        verifyCompleteFile(context, target, spec, digest)
    }

    /**
     * Parses package and signer data from the APK file. On P and later it asks for both
     * signing-certificate and legacy signature data.
     */
    @Suppress("DEPRECATION")
    private fun packageArchiveInfo(context: Context, file: File): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        } else PackageManager.GET_SIGNATURES
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
    }

    /**
     * Reads the installed app's signer data, using signing certificates from P and legacy
     * signatures before that.
     */
    @Suppress("DEPRECATION")
    private fun installedPackageInfo(context: Context): PackageInfo {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else context.packageManager.getPackageInfo(context.packageName, flags)
    }

    /**
     * Returns SHA-256 hex digests of certificates. With includeHistory and a single signer, it
     * returns the signing lineage; otherwise it returns the current signers. A missing signingInfo
     * falls back to legacy signatures.
     */
    @Suppress("DEPRECATION")
    private fun certificateDigests(info: PackageInfo, includeHistory: Boolean): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo ?: return legacySignatureDigests(info)
            if (includeHistory && !signing.hasMultipleSigners()) signing.signingCertificateHistory
            else signing.apkContentsSigners
        } else info.signatures
        return signatures.orEmpty().mapTo(linkedSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }

    @Suppress("DEPRECATION")
    private fun legacySignatureDigests(info: PackageInfo): Set<String> =
        info.signatures.orEmpty().mapTo(linkedSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }

    /**
     * Re-checks size and hash, since the file sits on disk between steps. The APK's package must
     * equal both the app and the spec, and its version must equal the spec and exceed the
     * installed one. Its signers are then compared through matchesInstalledSigner.
     */
    private fun verifyApk(context: Context, file: File, spec: UpdateSpec) {
        require(file.isFile && file.length() == spec.sizeBytes)
        val digest = MessageDigest.getInstance("SHA-256")
        digest.digestFile(file)
        require(digest.digest().joinToString("") { "%02x".format(it) } == spec.sha256)
        val info = packageArchiveInfo(context, file) ?: throw IllegalStateException("invalid_apk")
        require(info.packageName == context.packageName && info.packageName == spec.packageId)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        require(code == spec.versionCode && code > installedInfo(context).second)
        val installed = installedPackageInfo(context)
        val installedCerts = certificateDigests(installed, includeHistory = false)
        val candidateCerts = certificateDigests(info, includeHistory = false)
        val candidateLineage = certificateDigests(info, includeHistory = true)
        // Below P this is always true. From P it is true when the installed app has multiple
        // signers, or when the candidate has multiple signers or no signingInfo at all, because
        // "!= false" also holds for null.
        val rotated = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installed.signingInfo?.hasMultipleSigners() == true || info.signingInfo?.hasMultipleSigners() != false
        } else true
        require(matchesInstalledSigner(installedCerts, candidateCerts, candidateLineage, rotated))
    }

    /**
     * Below O there is no per-app install permission to check, so it returns true.
     */
    fun canInstallPackages(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
    fun openInstallPermission(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // NEW_TASK is needed because the context may not be an activity.
        context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Needs a stored spec and a phase of "verified", "installing" or "permission_required", so an
     * interrupted install can be retried.
     */
    @Synchronized
    fun install(context: Context): Map<String, Any?> {
        val spec = storedSpec(context) ?: return setState(context, "error", "no_verified_update")
        val file = fileFor(context, spec)
        val prefs = preferences(context)
        val phase = prefs.getString("phase", null)
        if (phase != "verified" && phase != "installing" && phase != "permission_required") {
            return setState(context, "error", "no_verified_update")
        }
        if (!canInstallPackages(context)) return setState(context, "permission_required")
        val previousId = prefs.getInt("installSessionId", -1)
        // A committed session is left alone to report its own result, and an unknown one is
        // reported as such without creating a new session.
        when (ownedInstallSessionState(context)) {
            OwnedInstallSessionState.COMMITTED -> return state(context)
            OwnedInstallSessionState.UNKNOWN -> return setState(
                context,
                "installing",
                "install_session_status_unknown",
            )
            OwnedInstallSessionState.UNCOMMITTED,
            OwnedInstallSessionState.ABSENT,
            -> Unit
        }
        // Any earlier session that is uncommitted or already gone is abandoned and its keys
        // cleared before a new one is created; abandon errors are only logged.
        if (previousId >= 0) {
            try { context.packageManager.packageInstaller.abandonSession(previousId) }
            catch (error: Throwable) { Log.d("PrilaBexSelfUpdate", "abandon stale prepared session", error) }
            clearInstallSession(context)
        }
        try {
            // Verifies the file again just before installing. If it no longer matches, it is
            // deleted and the update must be downloaded again.
            verifyApk(context, file, spec)
        } catch (error: Throwable) {
            Log.w("PrilaBexSelfUpdate", "apk verification failed", error)
            file.delete()
            return setState(
                context,
                "error",
                "verified_update_changed",
                detail = error.detailOf(),
            )
        }
        try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From S, this asks the system not to require user action. If the system still
                    // needs it, the request arrives as STATUS_PENDING_USER_ACTION.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            val sessionId = installer.createSession(params)
            // A fresh random token per session; handleInstallStatus ignores callbacks that do not
            // carry it.
            val callbackToken = UUID.randomUUID().toString()
            // commit() is synchronous, so the session id and token are on disk before any bytes
            // are written. installCommitRequested stays false until just before the commit.
            preferences(context).edit()
                .putInt("installSessionId", sessionId)
                .putString("installCallbackToken", callbackToken)
                .remove("installConfirmation")
                .remove("installStatus")
                .remove("errorDetail")
                .putBoolean("installCommitRequested", false)
                .commit()
            // Streams the verified file into the session under one name, with its exact length,
            // and syncs it before committing.
            installer.openSession(sessionId).use { session ->
                file.inputStream().use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { output ->
                        input.copyTo(output, bufferSize = 128 * 1024)
                        session.fsync(output)
                    }
                }
                val callback = Intent(context, PrilaBexSelfUpdateReceiver::class.java)
                    .setAction("net.prilabex.selfupdate.INSTALL_STATUS")
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                    .putExtra("installCallbackToken", callbackToken)
                // Using the session id as the request code keeps each session's PendingIntent
                // distinct. From S it must be mutable so the installer can add the status extras.
                val pending = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    callback,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
                )
                // Written synchronously before session.commit, so the callback, or a process
                // restarted after the package is replaced, finds installCommitRequested true and
                // phase "installing".
                SelfUpdateRelaunchRuntime
                    .record(preferences(context).edit(), spec.versionCode)
                    .putBoolean("installCommitRequested", true)
                    .putString("phase", "installing")
                    .remove("error")
                    .commit()
                session.commit(pending.intentSender)
                Log.i(
                    "PrilaBexSelfUpdate",
                    "install session $sessionId committed for " +
                        "versionCode ${spec.versionCode}",
                )
            }
        } catch (error: Throwable) {
            Log.w("PrilaBexSelfUpdate", "install session failed", error)
            // If the failure may have happened after the commit, the session is not abandoned; the
            // result is reported as unknown while installing.
            when (ownedInstallSessionState(context)) {
                OwnedInstallSessionState.COMMITTED,
                OwnedInstallSessionState.UNKNOWN,
                ->
                    return setState(
                        context,
                        "installing",
                        "install_session_status_unknown",
                        detail = error.detailOf(),
                    )
                OwnedInstallSessionState.UNCOMMITTED,
                OwnedInstallSessionState.ABSENT,
                -> Unit
            }
            // Otherwise the session is abandoned and the phase returns to "verified", so install
            // can be tried again.
            val failedSessionId = preferences(context).getInt("installSessionId", -1)
            if (failedSessionId >= 0) {
                try {
                    context.packageManager.packageInstaller.abandonSession(failedSessionId)
                } catch (abandonError: Throwable) {
                    Log.w("PrilaBexSelfUpdate", "abandon session after failure", abandonError)
                }
            }
            clearInstallSession(context)
            return setState(
                context,
                phase = "verified",
                error = "install_session_failed",
                detail = error.detailOf(),
            )
        }
        return state(context)
    }

    /**
     * Forwards the newly installed name and code, and whether this app started the install, to the
     * relaunch logic.
     */
    fun onPackageReplaced(context: Context) {
        val (name, code) = installedInfo(context)
        SelfUpdateRelaunchRuntime.onUpdated(
            context,
            RelaunchTrigger.PACKAGE_REPLACED,
            name,
            code,
            initiatedByThisApp = initiatedByThisApp(context),
        )
    }
    /**
     * Null below R, when the lookup fails, or when no initiating package is recorded; otherwise
     * true only if the initiator is this app.
     */
    private fun initiatedByThisApp(context: Context): Boolean? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return try {
            val initiatingPackageName = context.packageManager.getInstallSourceInfo(context.packageName).initiatingPackageName
            Log.i("PrilaBexSelfUpdate", "installed version initiated by $initiatingPackageName")
            initiatingPackageName?.let { it == context.packageName }
        } catch (error: Throwable) {
            Log.w("PrilaBexSelfUpdate", "install source unavailable", error)
            null
        }
    }
    /**
     * Hands the currently installed version code to the relaunch runtime, which decides whether a
     * notice is returned.
     */
    fun consumeUpdatedNotice(context: Context): Map<String, Any?>? {
        val (_, code) = installedInfo(context)
        return SelfUpdateRelaunchRuntime.consumeNotice(context, code)
    }

    /**
     * Callbacks are ignored unless a commit was requested and both the session id and the token
     * match the stored ones, so stale broadcasts from earlier sessions change nothing.
     */
    @Synchronized
    fun handleInstallStatus(context: Context, intent: Intent) {
        val prefs = preferences(context)
        val sessionId = prefs.getInt("installSessionId", -1)
        val expectedToken = prefs.getString("installCallbackToken", null)
        val receivedToken = intent.getStringExtra("installCallbackToken")
        if (sessionId < 0 || expectedToken == null || !prefs.getBoolean("installCommitRequested", false) ||
            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2) != sessionId || receivedToken != expectedToken) {
            return
        }
        // A missing status is treated as a plain failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val installerDetail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i("PrilaBexSelfUpdate", "install session $sessionId status $status")
        // The raw status is stored before branching and stays in state until the next install
        // clears it.
        prefs.edit().putInt("installStatus", status).apply()
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                val (name, code) = installedInfo(context)
                // Receives the target version captured before clearInstallSession runs. The spec
                // itself is kept, so recovery in state() can decide later that it is done.
                SelfUpdateRelaunchRuntime.onUpdated(
                    context,
                    RelaunchTrigger.INSTALL_SUCCESS,
                    name,
                    code,
                    ownedSessionCallback = true,
                    sessionTargetVersionCode = storedSpec(context)?.versionCode,
                )
                clearInstallSession(context)
                setState(context, "awaiting_restart")
            }
            // The confirmation intent is kept only in memory for resumeConfirmation. The session
            // stays, and the phase stays "installing".
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val intentToConfirm = @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                confirmation = intentToConfirm?.let { Confirmation(sessionId, expectedToken, it) }
                prefs.edit()
                    .putString("installConfirmation", if (intentToConfirm == null) "unavailable" else "required")
                    .apply()
                setState(
                    context,
                    "installing",
                    if (intentToConfirm == null) "install_confirmation_unavailable"
                    else "install_confirmation_required",
                )
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                clearInstallSession(context)
                setState(
                    context,
                    "error",
                    "insufficient_storage",
                    detail = installStatusDetail(status, installerDetail),
                )
            }
            // The user or system aborted the install. The phase returns to "verified" and the file
            // is kept, so install can be retried.
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                clearInstallSession(context)
                setState(
                    context,
                    "verified",
                    "install_cancelled",
                    detail = installStatusDetail(status, installerDetail),
                )
            }
            else -> {
                // Any other status ends the session and maps to an error code through
                // installStatusError.
                clearInstallSession(context)
                setState(
                    context,
                    "error",
                    installStatusError(status),
                    detail = installStatusDetail(status, installerDetail),
                )
            }
        }
    }

    /**
     * Acts only when the owned session is committed, the app is in the foreground, and the
     * confirmation has not already been launched.
     */
    @Synchronized
    fun resumeConfirmation(context: Context, foreground: Boolean): Map<String, Any?> {
        val prefs = preferences(context)
        if (ownedInstallSessionState(context) != OwnedInstallSessionState.COMMITTED) {
            return state(context)
        }
        // The confirmation screen is only opened while the app is in the foreground.
        if (!foreground) {
            return state(context)
        }
        // "launched" stops the confirmation screen from opening twice for one request.
        if (prefs.getString("installConfirmation", null) == "launched") return state(context)
        val pending = confirmation
        // The stored intent must belong to the current session and token.
        if (pending != null &&
            pending.sessionId == prefs.getInt("installSessionId", -1) &&
            pending.token == prefs.getString("installCallbackToken", null)
        ) {
            if (!canInstallPackages(context)) {
                return setState(
                    context,
                    "installing",
                    "install_confirmation_permission_required",
                )
            }
            // Cleared and marked "launched" before starting the activity. If the start throws,
            // both are restored so a later call can try again.
            confirmation = null
            prefs.edit().putString("installConfirmation", "launched").apply()
            return try {
                context.startActivity(pending.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                SelfUpdateRelaunchRuntime.refresh(context)
                setState(context, "installing")
            } catch (error: Exception) {
                confirmation = pending
                prefs.edit().putString("installConfirmation", "required").apply()
                setState(
                    context,
                    "installing",
                    "install_confirmation_launch_failed",
                    detail = error.detailOf(),
                )
            }
        }
        // Without a matching in-memory intent, the confirmation cannot be shown.
        return setState(context, "installing", "install_confirmation_unavailable")
    }

    /**
     * Ties the installer's confirmation intent to the session id and token it arrived with.
     */
    private data class Confirmation(val sessionId: Int, val token: String, val intent: Intent)
}
