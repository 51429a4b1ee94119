package expo.modules.callkittelecom.terminal

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * [CallTerminalTransport] over [HttpURLConnection].
 *
 * - **HTTPS only:** a non-https URL is a [TerminalTransportResult.TransportFailure]. TLS uses the
 *   platform default trust store.
 * - **Redirects:** refused with `HttpURLConnection.setInstanceFollowRedirects(false)`. A 3xx is
 *   a [TerminalTransportResult.TransportFailure].
 * - **No caching:** `useCaches = false`.
 * - **No logging:** this class never logs bodies, headers, or the url.
 */
class HttpUrlCallTerminalTransport : CallTerminalTransport {
  /**
   * Returns a result for every failure instead of throwing; the only path that reads a body is a
   * 200.
   */
  override fun read(
    origin: String,
    path: String,
    authorization: String,
    timeoutMs: Long,
  ): TerminalTransportResult {
    val url = try {
      URL("$origin$path")
    } catch (_: Throwable) {
      return TerminalTransportResult.TransportFailure
    }
    // The scheme is checked before any connection opens, so no request ever goes out over plain
    // http.
    if (!url.protocol.equals("https", ignoreCase = true)) return TerminalTransportResult.TransportFailure

    val connection = try {
      (url.openConnection() as HttpURLConnection)
    } catch (_: Throwable) {
      return TerminalTransportResult.TransportFailure
    }

    return try {
      connection.requestMethod = "GET"
      // With redirects off, a 3xx comes back as the response code and falls to TransportFailure
      // below.
      connection.instanceFollowRedirects = false
      connection.useCaches = false
      connection.connectTimeout = timeoutMs.toInt()
      connection.readTimeout = timeoutMs.toInt()
      connection.setRequestProperty("Authorization", authorization)
      connection.setRequestProperty("Accept", "application/json")

      when (val code = connection.responseCode) {
        200 -> {
          // An early return here still runs the finally block, so the connection is disconnected.
          val raw = connection.inputStream.use { readBounded(it) } ?: return TerminalTransportResult.TransportFailure
          val json = CallTerminalJson.decodeObject(raw) ?: return TerminalTransportResult.TransportFailure
          TerminalTransportResult.Body(json)
        }
        401, 403 -> TerminalTransportResult.AuthorizationRetired
        429 -> {
          val retryAfter = CallTerminalSchedule.parseRetryAfterMs(connection.getHeaderField("Retry-After"))
          // When the Retry-After parse yields null, the retry delay is 1000 ms.
          TerminalTransportResult.Throttled(retryAfter ?: 1_000L)
        }
        in 300..399 -> TerminalTransportResult.TransportFailure
        else -> TerminalTransportResult.TransportFailure
      }
    } catch (_: Throwable) {
      // Connect/read error, timeout, or non-validating certificate.
      TerminalTransportResult.TransportFailure
    } finally {
      // Runs on every path inside the try; the early returns above happen before a connection
      // exists.
      connection.disconnect()
    }
  }

  /** Read at most 8192 + 1 bytes; a body larger than 8192 bytes yields null. */
  private fun readBounded(stream: InputStream): String? {
    // One byte over the limit lets an oversize body be told apart from one of exactly 8192 bytes.
    val buffer = ByteArray(CallTerminalProtocol.MAX_RESPONSE_BYTES + 1)
    var total = 0
    while (total <= CallTerminalProtocol.MAX_RESPONSE_BYTES) {
      val read = stream.read(buffer, total, buffer.size - total)
      if (read < 0) break
      total += read
    }
    // For example, a 9000-byte body fills all 8193 bytes and yields null, while an 8192-byte body
    // hits end of stream and is kept.
    if (total > CallTerminalProtocol.MAX_RESPONSE_BYTES) return null
    return String(buffer, 0, total, Charsets.UTF_8)
  }
}
