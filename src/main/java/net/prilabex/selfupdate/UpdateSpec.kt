package net.prilabex.selfupdate

/**
 * Internal to the module; only SelfUpdateRuntime creates one.
 */
internal data class UpdateSpec(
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
