/*
 * Captures the arguments of one mediaAssets call so it can be run later by invoking it.
 */
package net.prilabex.videocompression

private class MediaAssetsCall(
  private val module: PrilaBexVideoCompressionModule,
  private val uris: List<String>,
  private val accountId: String,
  private val epoch: Long,
) {
  operator fun invoke() = module.mediaAssets(uris, accountId, epoch)
}
