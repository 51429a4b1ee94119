/*
 * Fallback callback for media-pick activity results; it does nothing with the input or the
 * returned list.
 */
package net.prilabex.videocompression

import expo.modules.kotlin.activityresult.AppContextActivityResultFallbackCallback

private object MediaPickFallbackCallback : AppContextActivityResultFallbackCallback<MediaPickInput, List<String>> {
  override fun onActivityResult(input: MediaPickInput, output: List<String>) = Unit
}
