/*
 * Builds a throwaway TLS pair for tests. keytool from the running JDK writes an EC P-256 key and a
 * self-signed certificate, with the host as CN and DNS SAN, into a temporary PKCS12 file. That
 * file is loaded as the server's key store, and its certificate alone is copied into an in-memory
 * trust store for the client. The server context therefore presents that certificate, and the
 * client factory trusts only it.
 */
package net.prilabex.familiar

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * A self-signed certificate for [host], made for this run with the JDK's keytool: the server's TLS
 * context and a client socket factory that trusts it.
 */
class TestTls(host: String) {
  val server: SSLContext
  val clientFactory: SSLSocketFactory

  init {
    val password = "changeit"
    // The temp file is deleted at once so that keytool creates the keystore at that path itself;
    // deleteOnExit covers the file keytool writes.
    val file = File.createTempFile("tls", ".p12").apply { delete(); deleteOnExit() }
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    val process = ProcessBuilder(
      keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=$host",
      "-ext", "SAN=dns:$host", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
      "-storepass", password, "-keypass", password,
    ).redirectErrorStream(true).start()
    // keytool's stderr is merged into stdout, so a nonzero exit fails with keytool's own output as
    // the message.
    check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
    val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password.toCharArray()) } }
    // The trust store starts empty and holds only the server certificate, so the client accepts no
    // other chain.
    val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("server", keys.getCertificate("server")) }
    server = SSLContext.getInstance("TLS").apply {
      // Only key managers are given; null trust managers and random source leave those to the
      // provider defaults.
      init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password.toCharArray()) }.keyManagers, null, null)
    }
    clientFactory = SSLContext.getInstance("TLS").apply {
      init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null)
    }.socketFactory
  }
}
