package net.prilabex.videocompression

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

/**
 * Decodes a local image and writes it as "jpeg" or "png" beside the compress output, returning its
 * file URI with its width and height.
 */
internal suspend fun imagePreview(context: Context, sourceUri: Uri, outputFormat: String): Map<String, Any> = withContext(Dispatchers.IO) {
  val (format, extension) = when (outputFormat) {
    "jpeg" -> Bitmap.CompressFormat.JPEG to "jpg"
    "png" -> Bitmap.CompressFormat.PNG to "png"
    else -> throw IllegalStateException("image_preview_format_unsupported")
  }
  val bitmap = context.contentResolver.openInputStream(sourceUri)?.use { BitmapFactory.decodeStream(it) }
    ?: throw IllegalStateException("image_preview_unreadable")
  try {
    val outputDirectory = File(context.cacheDir, "prilabex-video-compression").apply { mkdirs() }
    val output = File(outputDirectory, "${UUID.randomUUID()}.$extension")
    // PNG ignores the quality value.
    val written = output.outputStream().use { bitmap.compress(format, 90, it) }
    if (!written) {
      output.delete()
      throw IllegalStateException("image_preview_encode_failed")
    }
    mapOf("uri" to Uri.fromFile(output).toString(), "width" to bitmap.width, "height" to bitmap.height)
  } finally {
    bitmap.recycle()
  }
}
