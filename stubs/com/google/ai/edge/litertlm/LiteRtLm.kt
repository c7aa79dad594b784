// STAND-IN for the LiteRT-LM runtime (com.google.ai.edge.litertlm), which no registry serves.
// Only the members that engine/LiteRtLmEngine.kt calls. No model runs here: an engine loads
// only a file that starts with the "LITERTLM" magic, and a conversation answers from its input
// (the last user text, each attachment named with its byte count), word by word when streamed.
package com.google.ai.edge.litertlm

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

sealed class Backend {
    class CPU(val numThreads: Int? = null) : Backend()
    class GPU : Backend()
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val visionBackend: Backend? = null,
    val audioBackend: Backend? = null,
    val maxNumTokens: Int? = null,
    val maxNumImages: Int? = null,
    val cacheDir: String? = null,
)

object ExperimentalFlags {
    var filterChannelContentFromKvCache: Boolean = false
}

class SamplerConfig(val topK: Int, val topP: Float, val temperature: Float)

/** A named output channel delimited by [start] and [end] markers. */
class Channel(val name: String, val start: String, val end: String)

sealed class Content {
    data class Text(val text: String) : Content()
    class ImageBytes(val bytes: ByteArray) : Content()
    class AudioBytes(val bytes: ByteArray) : Content()
    data class ToolResponse(val name: String, val response: String) : Content()
}

class Contents(val contents: List<Content>) {
    companion object {
        fun of(vararg parts: Content) = Contents(parts.toList())
        fun of(text: String) = Contents(listOf(Content.Text(text)))
    }
}

class ToolCall(val name: String, val arguments: Map<String, Any?>)

class Message(
    val contents: Contents,
    val toolCalls: List<ToolCall> = emptyList(),
    val channels: Map<String, String> = emptyMap(),
) {
    companion object {
        fun user(text: String) = Message(Contents.of(text))
        fun model(text: String) = Message(Contents.of(text))
        fun model(contents: Contents, toolCalls: List<ToolCall>, channels: Map<String, String>) =
            Message(contents, toolCalls, channels)
        fun tool(contents: Contents) = Message(contents)
    }
}

interface OpenApiTool {
    fun getToolDescriptionJsonString(): String
    fun execute(paramsJsonString: String): String
}

class ToolProvider(val tool: OpenApiTool)

fun tool(tool: OpenApiTool): ToolProvider = ToolProvider(tool)

class ConversationConfig(
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
    val tools: List<ToolProvider> = emptyList(),
    val samplerConfig: SamplerConfig? = null,
    val automaticToolCalling: Boolean = true,
    val channels: List<Channel> = emptyList(),
)

/**
 * Only modelPath is read here; the backends, the token and image limits and cacheDir are ignored,
 * whereas the real engine uses them to set up how the model runs.
 */
class Engine(private val config: EngineConfig) : AutoCloseable {
    private var ready = false

    fun initialize() {
        val file = File(config.modelPath)
        require(file.isFile) { "model file not found: ${config.modelPath}" }
        val magic = file.inputStream().use { it.readNBytes(MAGIC.size) }
        require(magic.contentEquals(MAGIC)) { "not a LiteRT-LM model: ${config.modelPath}" }
        ready = true
    }

    fun createConversation(config: ConversationConfig): Conversation {
        check(ready) { "engine not initialized" }
        return Conversation(config)
    }

    /**
     * Close only clears the ready flag, so a closed engine refuses createConversation until it is
     * initialized again; the real engine frees its loaded native model here.
     */
    override fun close() {
        ready = false
    }

    private companion object {
        val MAGIC = "LITERTLM".toByteArray(Charsets.US_ASCII)
    }
}

class Conversation(private val config: ConversationConfig) : AutoCloseable {
    private val system = config.systemInstruction?.let(::textOf).orEmpty()

    /** Streams the answer word by word, after a short thought when thinking is asked for. */
    fun sendMessageAsync(message: Contents): Flow<Message> = flow {
        val thought = config.channels.firstOrNull { it.name == "thought" }
        if (thought != null && system.endsWith("<|think|>")) {
            var seen = ""
            for (word in "The user wrote: ${textOf(message)}".split(" ")) {
                seen = if (seen.isEmpty()) word else "$seen $word"
                emit(Message(Contents(emptyList()), channels = mapOf(thought.name to seen)))
            }
        }
        answer(message).split(" ").forEachIndexed { i, word ->
            emit(Message(Contents.of(if (i == 0) word else " $word")))
        }
    }

    /** One whole reply; with tools, a call of the first tool whose name the text holds. */
    fun sendMessage(message: Contents): Message {
        val text = textOf(message)
        for (provider in config.tools) {
            val name = Json.parseToJsonElement(provider.tool.getToolDescriptionJsonString())
                .let { (it as JsonObject)["name"]!!.jsonPrimitive.content }
            if (name.isNotEmpty() && text.contains(name)) {
                return Message(Contents(emptyList()), listOf(ToolCall(name, firstJsonObject(text))))
            }
        }
        return Message(Contents.of(answer(message)))
    }

    override fun close() {}

    private fun answer(message: Contents): String {
        val media = message.contents.mapNotNull {
            when (it) {
                is Content.ImageBytes -> "[image: ${it.bytes.size} bytes]"
                is Content.AudioBytes -> "[audio: ${it.bytes.size} bytes]"
                else -> null
            }
        }
        val reply = (media + textOf(message)).filter { it.isNotEmpty() }.joinToString(" ")
        if (!system.contains("JSON")) return reply
        val quoted = Json.encodeToString(JsonElement.serializer(), JsonPrimitive(reply))
        return "```json\n{\"answer\": $quoted}\n```"
    }

    private fun textOf(contents: Contents): String = contents.contents.joinToString("") {
        when (it) {
            is Content.Text -> it.text
            is Content.ToolResponse -> it.response
            else -> ""
        }
    }

    /** Arguments of a tool call: the first balanced `{…}` in [text] that parses, else none. */
    private fun firstJsonObject(text: String): Map<String, Any?> {
        val start = text.indexOf('{')
        if (start < 0) return emptyMap()
        var depth = 0
        for (i in start until text.length) {
            if (text[i] == '{') depth++
            if (text[i] == '}' && --depth == 0) {
                val obj = runCatching { Json.parseToJsonElement(text.substring(start, i + 1)) }
                    .getOrNull() as? JsonObject ?: return emptyMap()
                return obj.mapValues { (_, v) -> plain(v) }
            }
        }
        return emptyMap()
    }

    private fun plain(el: JsonElement): Any? = when (el) {
        is JsonObject -> el.mapValues { (_, v) -> plain(v) }
        is JsonArray -> el.map(::plain)
        is JsonPrimitive -> if (el.isString) el.content
        else el.booleanOrNull ?: el.longOrNull ?: el.doubleOrNull
    }
}
