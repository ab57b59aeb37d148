/*
 * A singleton HTTPS client for a consent backend that reads and updates a user's consents,
 * withdraws them, fetches config and downloads consent files. initialize must run before any call
 * that reads baseUrl or apiKey, or those lateinit fields throw. Each suspend call moves to
 * Dispatchers.IO, opens an HttpsURLConnection, sets shared headers through applyCommonHeaders,
 * reads the body with readBody or readAllUtf8, decodes JSON with JsonUtil and disconnects in
 * finally. fetchSdkConsents, updateSdkConsentsV2 and withdrawConsent wrap outcomes in Result,
 * while downloadConsent and fetchConfig throw.
 */
package vn.renrirex.cmp.network

import android.os.Build
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import vn.renrirex.cmp.model.dto.ConsentConfigDto
import vn.renrirex.cmp.model.dto.SdkConsentResponseDto
import vn.renrirex.ekyc.common.utils.JsonUtil
import vn.renrirex.ekyc.common.utils.Log

object ApiClient {

    private lateinit var baseUrl: String
    private lateinit var apiKey: String
    /**
     * Defaults to the device model name and is public, so callers can replace it; the POST bodies
     * send it as device_id.
     */
    var deviceID: String = Build.MODEL
    private var customerId: String? = null

    @JvmStatic
    fun initialize(baseUrl: String, apiKey: String) {
        this.baseUrl = baseUrl.trim().removeSuffix("/")
        this.apiKey = apiKey
    }

    // ---------- API: GET /consents ----------
    suspend fun fetchSdkConsents(
        trackingId: String? = null, userId: String? = null
    ): Result<SdkConsentResponseDto.Data?> = withContext(Dispatchers.IO) {
        // This check sits outside the try below, so the exception reaches the caller instead of
        // becoming Result.failure.
        if (trackingId.isNullOrBlank() && userId.isNullOrBlank()) {
            throw IllegalArgumentException("Require tracking_id or user_id")
        }

        val query = mutableMapOf<String, String>()
        // Blank ids are skipped, so only non-blank filters reach the query; when both are given,
        // both are sent.
        trackingId?.takeIf { it.isNotBlank() }?.let { query["tracking_id"] = it }
        userId?.takeIf { it.isNotBlank() }?.let { query["user_id"] = it }

        val url = urlOf("/consents", query)
        val conn = (url.openConnection() as HttpsURLConnection).apply {
            requestMethod = "GET"
        }.also {
            applyCommonHeaders(it)
        }

        try {
            // Reading responseCode performs the request; an IOException here is caught below and
            // returned as Result.failure.
            val code = conn.responseCode

            val body = readBody(conn, code)
            // A 404 means no consent record and is returned as success with null data, not as an
            // error.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return@withContext Result.success(null)
            }
            if (code !in 200..299) {
                // For a 400 whose body has meta.message "Invalid", the error text is "HTTP 400:
                // Invalid" followed by a newline and the raw body.
                val msg = body.extractMetaMessageOrNull()
                return@withContext Result.failure(RuntimeException("HTTP $code${msg?.let { ": $it" } ?: ""}\n$body"))
            }

            val parsed = JsonUtil.default.decodeFromString(
                SdkConsentResponseDto.serializer(), body
            )
            // An HTTP 2xx response can still carry a failing envelope code, so meta.code must
            // equal 200 as well.
            if (parsed.meta.code != 200) {
                return@withContext Result.failure(
                    RuntimeException("API ${parsed.meta.code}: ${parsed.meta.message}")
                )
            }
            Result.success(parsed.data)

        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Sends no API headers, so the url must be absolute and needs no API key; failures are thrown,
     * not wrapped.
     */
    suspend fun downloadConsent(url: String): ByteArray {
        return withContext(Dispatchers.IO) {
            val fileUrl = URL(url)
            val connection = fileUrl.openConnection() as HttpsURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000

            try {
                connection.connect()
                // Only 200 is accepted, so other 2xx codes such as 204 also throw.
                if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                    throw IOException("HTTP error ${connection.responseCode}: ${connection.responseMessage}")
                }
                // Returning from inside use closes the stream before the bytes leave, and finally
                // then disconnects.
                connection.inputStream.use { input ->
                    return@withContext input.readBytes()
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    suspend fun fetchConfig(): ConsentConfigDto = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/config")
        val conn = (url.openConnection() as HttpsURLConnection).apply { requestMethod = "GET" }
        applyCommonHeaders(conn)
        try {
            val code = conn.responseCode
            // A non-2xx response is read from errorStream so its body can go into the exception
            // text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = readAllUtf8(stream!!)
            if (code !in 200..299) throw RuntimeException("HTTP $code\n$body")
            JsonUtil.default.decodeFromString(ConsentConfigDto.serializer(), body)
        } finally {
            conn.disconnect()
        }
    }

    suspend fun updateSdkConsentsV2(
        userId: String? = null,
        trackingId: String? = null,
        consents: Map<String, Boolean>
    ): Result<SdkConsentResponseDto.Data?> = withContext(Dispatchers.IO) {
        // Each map entry becomes one boolean field, e.g. mapOf("marketing" to true) gives
        // {"marketing":true}.
        val consentsJson = JSONObject().apply {
            consents.forEach { (purpose, approved) ->
                put(purpose, approved)
            }
        }

        val jsonBody = JSONObject().apply {
            // Null ids are left out of the body; unlike fetchSdkConsents, nothing requires at
            // least one of them.
            if (userId != null) put("user_id", userId)
            if (trackingId != null) put("tracking_id", trackingId)
            put("device_id", deviceID)
            put("consents", consentsJson)
        }.toString()

        val url = URL("$baseUrl/consents")
        Log.v("updateSdkConsentsV2 $url")
        val conn = (url.openConnection() as HttpsURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            applyCommonHeaders(this)
        }

        try {
            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            conn.outputStream.writer().use { it.write(jsonBody) }
            val code = conn.responseCode
            val body = readBody(conn, code)

            Log.v("updateSdkConsentsV2 $code - $body")

            if (code !in 200..299) {
                val msg = body.extractMetaMessageOrNull()
                return@withContext Result.failure(
                    RuntimeException("HTTP $code${msg?.let { ": $it" } ?: ""}\n$body")
                )
            }

            val parsed = JsonUtil.default.decodeFromString(
                SdkConsentResponseDto.serializer(), body
            )
            // Unlike fetchSdkConsents, a null data payload counts as failure even when meta.code
            // is 200.
            if (parsed.meta.code != 200 || parsed.data == null) {
                return@withContext Result.failure(
                    RuntimeException("API ${parsed.meta.code}: ${parsed.meta.message}")
                )
            }

            Result.success(parsed.data)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The result is true on success; every error comes back as Result.failure.
     */
    suspend fun withdrawConsent(
        userId: String,
        trackingId: String,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        val jsonBody = JSONObject().apply {
            put("user_id", userId)
            put("tracking_id", trackingId)
            put("device_id", deviceID)
            put("is_withdrawn", true)
        }.toString()

        val url = URL("$baseUrl/consents/withdraw")
        Log.v("withdrawConsent $url")
        val conn = (url.openConnection() as HttpsURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            applyCommonHeaders(this)
        }

        try {
            conn.outputStream.writer().use { it.write(jsonBody) }
            val code = conn.responseCode
            val body = readBody(conn, code)

            Log.v("updateSdkConsentsV2 $code - $body")

            if (code !in 200..299) {
                val msg = body.extractMetaMessageOrNull()
                return@withContext Result.failure(
                    RuntimeException("HTTP $code${msg?.let { ": $it" } ?: ""}\n$body")
                )
            }

            val parsed = JsonUtil.default.decodeFromString(
                SdkConsentResponseDto.serializer(), body
            )
            // data must be non-null for success, even though only true is returned.
            if (parsed.meta.code != 200 || parsed.data == null) {
                return@withContext Result.failure(
                    RuntimeException("API ${parsed.meta.code}: ${parsed.meta.message}")
                )
            }

            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            conn.disconnect()
        }
    }

    // ---------- helpers ----------
    private fun urlOf(path: String, query: Map<String, String>? = null): URL {
        // "consents" and "/consents" both become baseUrl + "/consents".
        val normalized = if (path.startsWith("/")) path else "/$path"
        val url = buildString {
            append(baseUrl)
            append(normalized)
            if (!query.isNullOrEmpty()) {
                append("?")
                append(
                    query.entries.joinToString("&") { (k, v) ->
                        "$k=${URLEncoder.encode(v, Charsets.UTF_8.name())}"
                    }
                )
            }
        }
        return URL(url)
    }

    private fun applyCommonHeaders(conn: HttpsURLConnection) {
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        // Throws UninitializedPropertyAccessException if initialize has not run.
        conn.setRequestProperty("x-cmp-api-key", apiKey)
        // The custom id header is added only when customerId is non-blank.
        customerId?.takeIf { it.isNotBlank() }?.let {
            conn.setRequestProperty("x-consumer-custom-id", it)
        }
        conn.setRequestProperty("accept", "application/json")
        // GET requests are sent with this header too.
        conn.setRequestProperty("content-type", "application/json; charset=utf-8")
        conn.setRequestProperty("accept-language", "vi-VN,vi;q=0.9,en-US;q=0.8")
    }

    private fun readBody(conn: HttpsURLConnection, code: Int): String {
        // errorStream can be null when the server sends no error body, and orEmpty then returns
        // "".
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        return stream?.use { readAllUtf8(it) }.orEmpty()
    }

    // Every line, including the last, is terminated with '\n'
    private fun readAllUtf8(input: InputStream): String =
        BufferedReader(InputStreamReader(input)).use { br ->
            buildString {
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    // readLine strips "\r\n" as well as "\n", so CRLF bodies come back with plain
                    // '\n' endings. InputStreamReader uses the platform default charset, which is
                    // UTF-8 on Android.
                    append(line).append('\n')
                }
            }
        }

    private fun String.extractMetaMessageOrNull(): String? = try {
        val obj = JSONObject(this)
        // optString gives "" when message is missing, and takeIf maps that to null. A non-JSON
        // body throws here, and the catch turns it into null.
        obj.optJSONObject("meta")?.optString("message")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }
}
