/*
 * Holds the localized channel name, title and body of the update notification.
 */
package net.prilabex.selfupdate

internal data class UpdateNotificationCopy(
  val channel: String,
  val title: String,
  val body: String,
)
