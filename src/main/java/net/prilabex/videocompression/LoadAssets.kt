/*
 * Converts one URI into an asset map by calling safAssetToMap on the IO dispatcher.
 */
package net.prilabex.videocompression

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PrilaBexVideoCompressionModule.loadAsset(uri: String, correlationId: String) = withContext(Dispatchers.IO) {
  safAssetToMap(uri, correlationId)
}
