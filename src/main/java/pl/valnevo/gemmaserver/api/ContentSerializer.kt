/*
 * Converts message content between JSON and MessageContent by checking the raw JSON element's
 * shape. Strings map to Text, and arrays map to Parts whose items each go through ContentPart's
 * serializer. Encoding mirrors this, and a non-JSON encoder or decoder throws.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive

/** Message content is either a plain JSON string or a JSON array of [ContentPart]s. */
object ContentSerializer : KSerializer<MessageContent> {
  /**
   * A generic JSON element descriptor is used because the value may be a string or an array.
   */
  override val descriptor: SerialDescriptor =
    JsonElement.serializer().descriptor

  override fun deserialize(decoder: Decoder): MessageContent {
    val json = decoder as? JsonDecoder
      ?: error("ContentSerializer requires JSON")
    val element = json.decodeJsonElement()
    // Any primitive becomes Text of its literal content, so the number 5 gives "5"; an object
    // falls to the else branch and gives empty Text.
    return when (element) {
      is JsonPrimitive ->
        MessageContent.Text(element.content)
      is JsonArray -> {
        val parts = element.map { json.json.decodeFromJsonElement(ContentPart.serializer(), it) }
        MessageContent.Parts(parts)
      }
      else -> MessageContent.Text("")
    }
  }

  override fun serialize(encoder: Encoder, value: MessageContent) {
    val json = encoder as? JsonEncoder
      ?: error("JSON only")
    when (value) {
      is MessageContent.Text ->
        json.encodeJsonElement(JsonPrimitive(value.text))
      is MessageContent.Parts -> {
        val arr = value.parts.map { json.json.encodeToJsonElement(ContentPart.serializer(), it) }
        json.encodeJsonElement(JsonArray(arr))
      }
    }
  }
}
