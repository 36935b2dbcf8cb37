/*
 * Reads an assets map keyed by asset name. The server's PHP encodes an empty map as an empty JSON
 * array, so an array reads as an empty map; an object reads as the map. Writing gives the object.
 */
package com.drataro.streaming

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

object AssetsSerializer : KSerializer<Map<String, Asset>> {
    private val map = MapSerializer(String.serializer(), Asset.serializer())
    override val descriptor = map.descriptor

    override fun deserialize(decoder: Decoder): Map<String, Asset> {
        val json = decoder as? JsonDecoder ?: return map.deserialize(decoder)
        val element = json.decodeJsonElement()
        return if (element is JsonArray) emptyMap() else json.json.decodeFromJsonElement(map, element)
    }

    override fun serialize(encoder: Encoder, value: Map<String, Asset>) = map.serialize(encoder, value)
}
