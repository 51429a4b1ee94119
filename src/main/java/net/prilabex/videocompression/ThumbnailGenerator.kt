/*
 * Builds a JPEG data URI thumbnail of at most 320 pixels per side for a content URI granted to the
 * account, on API 29 and later. Grants are read from private shared preferences keyed by account
 * id. Each check compares against the epoch captured before loading, so any grant change during
 * the work yields null. Every rejection and exception returns null.
 */
package net.prilabex.videocompression

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import android.util.Size
import java.io.ByteArrayOutputStream

private class ThumbnailGenerator(
  private val module: PrilaBexVideoCompressionModule,
  private val accountId: String,
  private val raw: String,
) {
  fun generate(): String? {
    // loadThumbnail needs API 29. Account ids must be exactly 36 hex digits or hyphens.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !Regex("^[0-9a-fA-F-]{36}$").matches(accountId)) {
      return null
    }
    val context = module.appContext.reactContext ?: return null
    val uri = module.localUri(raw)
    if (uri.scheme != "content") {
      return null
    }
    val epoch = module.grantsEpoch.get()
    if (!currentGrant(epoch, context)) {
      return null
    }
    return try {
      val source = context.contentResolver.loadThumbnail(uri, Size(320, 320), null)
      try {
        // The grant is checked again after each slow step, so a revoked grant yields no thumbnail.
        if (!currentGrant(epoch, context)) {
          return null
        }
        val longest = maxOf(source.width, source.height)
        // For example, 1280x720 becomes 320x180. Each side is kept at least 1 pixel, and an image
        // whose longest side is 320 or less is used as is.
        val bitmap = if (longest > 320) {
          Bitmap.createScaledBitmap(
            source,
            (source.width.toLong() * 320 / longest).toInt().coerceAtLeast(1),
            (source.height.toLong() * 320 / longest).toInt().coerceAtLeast(1),
            true
          )
        } else source
        try {
          val output = ByteArrayOutputStream()
          // The encoded JPEG is rejected if it exceeds 131072 bytes.
          if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output) || output.size() > 131_072 || !currentGrant(epoch, context)) {
            null
          } else {
            "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
          }
        } finally {
          // Only a separately scaled bitmap is recycled here; the source is recycled by the outer
          // finally.
          if (bitmap !== source) bitmap.recycle()
        }
      } finally {
        source.recycle()
      }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * The epoch and the grant set are read under grantsLock, so they are checked together. A missing
   * set counts as empty.
   */
  private fun currentGrant(epoch: Long, context: Context): Boolean = synchronized(module.grantsLock) {
    epoch == module.grantsEpoch.get() && (
      context.getSharedPreferences("prilabex-media-grants", Context.MODE_PRIVATE)
        .getStringSet(accountId, emptySet()) ?: emptySet<String>()
      ).contains(raw)
  }
}
