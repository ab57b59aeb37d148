// Stand-in for the maker's common library (not served): JsonUtil.default, a lenient kotlinx Json.
package vn.renrirex.ekyc.common.utils

import kotlinx.serialization.json.Json

object JsonUtil {
    val default: Json = Json { ignoreUnknownKeys = true }
}
