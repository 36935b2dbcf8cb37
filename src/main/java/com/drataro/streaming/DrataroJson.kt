/*
 * The one JSON format of the app's API bodies and stored values: unknown keys are ignored, absent
 * nullable fields decode to null, and defaults are written out.
 */
package com.drataro.streaming

import kotlinx.serialization.json.Json

val drataroJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}
