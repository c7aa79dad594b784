package pl.valnevo.gemmaserver.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Message content is either a plain JSON string or a JSON array of [ContentPart]s. */
object ContentSerializer : KSerializer<MessageContent> {
  /**
   * Content can be a string or an array, so the generic JSON element descriptor is used.
   */
  override val descriptor: SerialDescriptor =
    kotlinx.serialization.json.JsonElement.serializer().descriptor

  override fun deserialize(decoder: Decoder): MessageContent {
    // Non-JSON formats throw IllegalStateException here.
    val json = decoder as? kotlinx.serialization.json.JsonDecoder
      ?: error("ContentSerializer requires JSON")
    val element = json.decodeJsonElement()
    // Any primitive, JsonNull included, becomes text of its content; objects become empty text.
    return when (element) {
      is kotlinx.serialization.json.JsonPrimitive ->
        MessageContent.Text(element.content)
      is kotlinx.serialization.json.JsonArray -> {
        // Parts decode with the same Json configuration; one malformed part fails the whole
        // message.
        val parts = element.map { json.json.decodeFromJsonElement(ContentPart.serializer(), it) }
        MessageContent.Parts(parts)
      }
      else -> MessageContent.Text("")
    }
  }

  override fun serialize(encoder: Encoder, value: MessageContent) {
    val json = encoder as? kotlinx.serialization.json.JsonEncoder
      ?: error("JSON only")
    when (value) {
      is MessageContent.Text ->
        json.encodeJsonElement(kotlinx.serialization.json.JsonPrimitive(value.text))
      is MessageContent.Parts -> {
        val arr = value.parts.map { json.json.encodeToJsonElement(ContentPart.serializer(), it) }
        json.encodeJsonElement(kotlinx.serialization.json.JsonArray(arr))
      }
    }
  }
}
