/*
 * Connects the system photo picker to a list of URI strings. createIntent asks for images and
 * videos and uses the multi-select picker only when the limit exceeds one. parseResult turns the
 * returned intent into at most that many distinct URI strings.
 */
package net.prilabex.videocompression

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import expo.modules.kotlin.activityresult.AppContextActivityResultContract

class MediaPickContract : AppContextActivityResultContract<MediaPickInput, List<String>> {
  override fun createIntent(context: Context, input: MediaPickInput): Intent {
    val request = PickVisualMediaRequest.Builder()
      .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
      .build()
    return if (input.limit > 1) {
      ActivityResultContracts.PickMultipleVisualMedia(input.limit).createIntent(context, request)
    } else {
      ActivityResultContracts.PickVisualMedia().createIntent(context, request)
    }
  }

  override fun parseResult(input: MediaPickInput, resultCode: Int, intent: Intent?): List<String> {
    // A cancelled or failed pick gives an empty list, not an error.
    if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
    val uris = buildList {
      intent.data?.toString()?.let { add(it) }
      // A single pick arrives in data and multi-select picks arrive in clipData. Both are
      // gathered, so a URI present in both is kept once.
      intent.clipData?.let { clip -> for (index in 0 until clip.itemCount) add(clip.getItemAt(index).uri.toString()) }
    }.distinct()
    // Caps the result at the limit even if the picker returned more. For example, limit 1 with
    // three URIs keeps only the first.
    return uris.take(input.limit)
  }
}
