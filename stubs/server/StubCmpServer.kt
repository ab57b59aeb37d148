// Stand-in for the CMP server (not available here): a small HTTPS server on this machine that serves
// exactly the calls ApiClient makes. Records live in memory; every answer is computed from what was
// posted and from stubs/server/config.json. The host is the setting cmp.stub.host (pom.xml), the
// port is free-chosen, the key pair comes from the build's test TLS folder (test.tls.dir).
package vn.renrirex.cmp.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StubCmpServer(val apiKey: String) {
    /** One stored consent record, as the server keeps it. */
    data class Record(
        val trackingId: String,
        val userId: String,
        val deviceId: String,
        val version: Long,
        val consents: Map<String, Boolean>
    )

    private val dataDir = File(System.getProperty("cmp.stub.dir", "stubs/server"))
    private val host = System.getProperty("cmp.stub.host") ?: InetAddress.getLoopbackAddress().hostAddress
    private val records = LinkedHashMap<String, Record>()
    private val server = HttpsServer.create(InetSocketAddress(host, 0), 0)

    val baseUrl: String get() = "https://$host:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, 500, envelope(500, e.toString(), null))
            } finally {
                ex.close()
            }
        }
    }

    fun start(): StubCmpServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** The records held now, keyed by tracking id. */
    fun records(): Map<String, Record> = synchronized(records) { LinkedHashMap(records) }

    private fun sslContext(): SSLContext {
        val dir = File(System.getProperty("test.tls.dir", "target/test-tls"))
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "server.p12").inputStream().use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        if (method == "GET" && path.startsWith("/templates/")) {
            val file = File(dataDir, path.removePrefix("/templates/"))
            if (file.parentFile != dataDir || !file.isFile || file.extension != "pdf") {
                return send(ex, 404, envelope(404, "Not found", null))
            }
            ex.responseHeaders.add("Content-Type", "application/pdf")
            return sendBytes(ex, 200, file.readBytes())
        }
        if (ex.requestHeaders.getFirst("x-cmp-api-key") != apiKey) {
            return send(ex, 401, envelope(401, "Invalid CMP api key", null))
        }
        when {
            method == "GET" && path == "/config" -> send(ex, 200, configBody())
            method == "GET" && path == "/consents" -> getConsents(ex)
            method == "POST" && path == "/consents" -> postConsents(ex)
            method == "POST" && path == "/consents/withdraw" -> withdraw(ex)
            else -> send(ex, 404, envelope(404, "No route for $method $path", null))
        }
    }

    /** config.json, read once, its template links pointed at this server. */
    private val config: JsonObject by lazy {
        val text = File(dataDir, "config.json").readText().replace("{{base}}", baseUrl)
        Json.parseToJsonElement(text).jsonObject
    }

    private val categoryCodes: List<String> by lazy {
        config.getValue("data").jsonObject.getValue("categories").jsonArray
            .map { it.jsonObject.getValue("code").jsonPrimitive.content }
    }

    private fun configBody() = buildJsonObject {
        put("meta", meta(200, "OK"))
        put("data", config.getValue("data"))
        config["options"]?.let { put("options", it) }
    }

    private fun getConsents(ex: HttpExchange) {
        val query = parseQuery(ex.requestURI.rawQuery)
        val record = find(query["tracking_id"], query["user_id"])
            ?: return send(ex, 404, envelope(404, "Consent not found", null))
        send(ex, 200, envelope(200, "OK", recordJson(record)))
    }

    private fun postConsents(ex: HttpExchange) {
        val body = readJson(ex)
        val userId = body.string("user_id")
            ?: return send(ex, 400, envelope(400, "user_id is required", null))
        val consents = body["consents"]?.jsonObject?.mapValues { it.value.jsonPrimitive.boolean }
            ?: return send(ex, 400, envelope(400, "consents is required", null))
        val record = synchronized(records) {
            val old = find(body.string("tracking_id"), userId)
            val new = Record(
                trackingId = old?.trackingId ?: UUID.randomUUID().toString(),
                userId = userId,
                deviceId = body.string("device_id").orEmpty(),
                version = (old?.version ?: 0) + 1,
                consents = consents
            )
            records[new.trackingId] = new
            new
        }
        send(ex, 200, envelope(200, "OK", recordJson(record)))
    }

    private fun withdraw(ex: HttpExchange) {
        val body = readJson(ex)
        val trackingId = body.string("tracking_id")
        val removed = synchronized(records) {
            records[trackingId]?.takeIf { it.userId == body.string("user_id") }
                ?.also { records.remove(it.trackingId) }
        } ?: return send(ex, 404, envelope(404, "Consent not found", null))
        send(ex, 200, envelope(200, "OK", recordJson(removed)))
    }

    private fun find(trackingId: String?, userId: String?): Record? = synchronized(records) {
        trackingId?.let { records[it] } ?: records.values.lastOrNull { userId != null && it.userId == userId }
    }

    private fun recordJson(record: Record) = buildJsonObject {
        put("tracking_id", record.trackingId)
        put("version", record.version)
        put("consents", JsonObject(record.consents.mapValues { JsonPrimitive(it.value) }))
        // A record that lacks a category code of the current config has to be consented again.
        put("need_reconsent", !record.consents.keys.containsAll(categoryCodes))
    }

    private fun meta(code: Int, message: String) = buildJsonObject {
        put("code", code)
        put("message", message)
    }

    private fun envelope(code: Int, message: String, data: JsonElement?) = buildJsonObject {
        put("meta", meta(code, message))
        data?.let { put("data", it) }
    }

    private fun readJson(ex: HttpExchange): JsonObject =
        Json.parseToJsonElement(ex.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject

    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }

    private fun send(ex: HttpExchange, code: Int, body: JsonObject) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendBytes(ex, code, body.toString().toByteArray())
    }

    private fun sendBytes(ex: HttpExchange, code: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
