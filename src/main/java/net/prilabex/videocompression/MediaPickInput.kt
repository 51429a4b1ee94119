/*
 * Holds the most items the picker may return in one session.
 */
package net.prilabex.videocompression

import java.io.Serializable

data class MediaPickInput(val limit: Int) : Serializable
