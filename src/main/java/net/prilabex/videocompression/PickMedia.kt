/*
 * Opens the picker, converts each chosen URI to an asset map on the IO dispatcher, and returns
 * them under "assets". If nothing was picked, it returns an empty map. pickerOpen is reset in
 * finally, even when launch or conversion throws.
 */
package net.prilabex.videocompression

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PrilaBexVideoCompressionModule.pickMedia(limitValue: Int, correlationId: String): Map<String, Any?>? {
  // Only one picker session may be open at a time.
  check(!pickerOpen) { "media_picker_already_open" }
  pickerOpen = true
  // Read once before launch and passed to every safAssetToMap call.
  val grantsEpoch = this.grantsEpoch.get()
  try {
    // Clamps the limit to 1..5. For example, 0 becomes 1 and 12 becomes 5.
    val uris = mediaPicker.launch(MediaPickInput(limit = limitValue.coerceIn(1, 5)))
    pickerTiming("result")
    val result: Map<String, Any?> = withContext(Dispatchers.IO) {
      val assets = uris.map { uri -> safAssetToMap(uri, correlationId, grantsEpoch) }
      (if (assets.isEmpty()) emptyMap() else mapOf("assets" to assets))
    }
    pickerTiming("assets_ready")
    return result
  } finally {
    pickerOpen = false
  }
}
