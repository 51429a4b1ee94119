/*
 * Coded error raised when a media read grant is unavailable, with no cause.
 */
package net.prilabex.videocompression

import expo.modules.kotlin.exception.CodedException

internal class MediaReadGrantUnavailableException : CodedException("ERR_MEDIA_READ_GRANT_UNAVAILABLE", "media_read_grant_unavailable", null)
