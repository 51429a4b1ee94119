package net.prilabex.selfupdate

/**
 * Private to this file, so only code here can create one.
 */
private data class UpdateSpec(
  val edition: String,
  val trustedOrigin: String,
  val packageId: String,
  val versionName: String,
  val versionCode: Long,
  val sizeBytes: Long,
  val sha256: String,
  val etag: String,
  val downloadUrl: String,
)
