// Stand-in for the UFile service (a server that can't be had), on this machine over the SDK's own
// HTTPS URL (see README). The operate-auth endpoint signs what the SDK sends with the stand-in's
// secret; an object PUT must carry that signature and match its Content-MD5, and its bytes are
// kept under target/ufile/<bucket>/<key>.
package ufile

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object UFileServer {
    private const val PUBLIC_KEY = "ufile-stand-in"
    private val storage = File("target/ufile")
    /**
     * The signing secret is drawn fresh for each process, so a signature from the auth endpoint
     * matches only until this server restarts; the real UFile service checks signatures against
     * the account's lasting private key.
     */
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** Serves the operate-auth URL https://localhost/auth and https://<bucket>.<region>.<suffix>/<key>. */
    fun start(keyStoreFile: String, password: String) {
        val password = password.toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStoreFile).use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        ssl.createSSLEngine()
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { Thread(it, "ufile-server").apply { isDaemon = true } }
            createContext("/auth") { it.use(::authorize) }
            createContext("/") { it.use(::putObject) }
            start()
        }
    }

    private fun sign(method: String, md5: String, type: String, date: String, bucket: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        val text = "$method\n$md5\n$type\n$date\n/$bucket/$key"
        return "UCloud $PUBLIC_KEY:" + Base64.getEncoder().encodeToString(mac.doFinal(text.toByteArray()))
    }

    private fun authorize(exchange: HttpExchange) {
        val body = Gson().fromJson(exchange.requestBody.reader().readText(), Map::class.java)
        fun field(name: String) = body[name]?.toString() ?: ""
        val signature = sign(field("method"), field("content_md5"), field("content_type"), field("date"), field("bucket"), field("key"))
        answer(exchange, 200, signature)
    }

    private fun putObject(exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        fun header(name: String) = headers.getFirst(name) ?: ""
        val bucket = header("Host").substringBefore('.')
        val key = exchange.requestURI.path.removePrefix("/")
        val bytes = exchange.requestBody.readBytes()
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        when {
            header("Authorization") != sign("PUT", header("Content-MD5"), header("Content-Type"), header("Date"), bucket, key) ->
                error(exchange, 403, "signature mismatch")
            !md5.equals(header("Content-MD5"), ignoreCase = true) -> error(exchange, 400, "Content-MD5 mismatch")
            else -> {
                File(storage, "$bucket/$key").apply { parentFile.mkdirs() }.writeBytes(bytes)
                exchange.responseHeaders.add("ETag", "\"$md5\"")
                answer(exchange, 200, "")
            }
        }
    }

    private fun error(exchange: HttpExchange, status: Int, message: String) =
        answer(exchange, status, Gson().toJson(mapOf("RetCode" to -status, "ErrMsg" to message)))

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
