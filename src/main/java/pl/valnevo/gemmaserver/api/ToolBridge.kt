/*
 * Turns an OpenAI-style chat request body into engine inputs, and turns model tool calls back into
 * a chat completion response. A caller parses the body once with root and checks hasTools. It then
 * passes the same JsonObject to parseTools, parseHistory and parseParams. toolCallsJson builds the
 * reply from string templates, and quote escapes each string value in it. The object keeps no
 * state. Malformed array entries are skipped rather than reported.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import pl.valnevo.gemmaserver.engine.EngineMessage
import pl.valnevo.gemmaserver.engine.GenerationParams
import pl.valnevo.gemmaserver.engine.ToolCallOut
import pl.valnevo.gemmaserver.engine.ToolSpec

/** Native function-calling bridge: parse the OpenAI `tools` / tool-result history into engine
 *  types, and render a tool call back out as an OpenAI tool_calls response. Loose: reports what
 *  the model emitted and doesn't validate it against the supplied JSON Schema. */
object ToolBridge {

    /** Parse the request body, or null if it isn't a JSON object. */
    fun root(bodyText: String): JsonObject? =
        runCatching { Json.parseToJsonElement(bodyText) as? JsonObject }.getOrNull()

    /**
     * Returns true only when "tools" is an array with at least one element; a null root, a
     * non-array value or [] all give false.
     */
    fun hasTools(root: JsonObject?): Boolean =
        (root?.get("tools") as? JsonArray)?.isNotEmpty() == true

    fun parseTools(root: JsonObject): List<ToolSpec> {
        val arr = root["tools"] as? JsonArray ?: return emptyList()
        // Entries that lack an object "function" or a name are skipped, so the result can be
        // shorter than the array. A missing description becomes empty, and missing parameters
        // become "{}".
        return arr.mapNotNull { el ->
            val fn = (el as? JsonObject)?.get("function") as? JsonObject ?: return@mapNotNull null
            val name = str(fn["name"]) ?: return@mapNotNull null
            ToolSpec(
                name = name,
                description = str(fn["description"]).orEmpty(),
                parametersJson = fn["parameters"]?.toString() ?: "{}",
            )
        }
    }

    /** Translate the full OpenAI `messages` array (incl. system, prior assistant tool_calls and
     *  role=tool results) into the engine's history. */
    fun parseHistory(root: JsonObject): List<EngineMessage> {
        val arr = root["messages"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val msg = el as? JsonObject ?: return@mapNotNull null
            val role = str(msg["role"]) ?: return@mapNotNull null
            // Content can be a string or an array of parts; for example,
            // [{"text":"a"},{"text":"b"}] gives "a b".
            val text = textOf(msg["content"])
            when (role) {
                "assistant" -> {
                    // Calls with no function object or no name are dropped. A missing id becomes
                    // "", and non-primitive or absent arguments become "{}".
                    val calls = orEmptyArray(msg["tool_calls"] as? JsonArray).mapNotNull { c ->
                        val o = c as? JsonObject ?: return@mapNotNull null
                        val fn = o["function"] as? JsonObject ?: return@mapNotNull null
                        ToolCallOut(
                            id = str(o["id"]).orEmpty(),
                            name = str(fn["name"]) ?: return@mapNotNull null,
                            argumentsJson = str(fn["arguments"]) ?: "{}",
                        )
                    }
                    EngineMessage("assistant", text, calls)
                }
                "tool" -> EngineMessage(
                    role = "tool",
                    toolName = str(msg["name"]).orEmpty(),
                    toolResult = text.orEmpty(),
                )
                else -> EngineMessage(role, text)
            }
        }
    }

    /**
     * Starts from the GenerationParams defaults and overrides only the fields that parse. For
     * example, "temperature":"hot" yields no float, so the default stays. "stop" is read only as
     * an array, so a single string stop is ignored.
     */
    fun parseParams(root: JsonObject) = GenerationParams().let { base ->
        val stop = (root["stop"] as? JsonArray)?.mapNotNull { str(it) }
        base.copy(
            temperature = (root["temperature"] as? JsonPrimitive)?.floatOrNull ?: base.temperature,
            topP = (root["top_p"] as? JsonPrimitive)?.floatOrNull ?: base.topP,
            maxTokens = (root["max_tokens"] as? JsonPrimitive)?.intOrNull ?: base.maxTokens,
            stop = stop ?: base.stop,
        )
    }

    /**
     * Every id, name and arguments value goes through quote, so arguments stays a JSON string
     * rather than a nested object. An empty list gives "tool_calls":[].
     */
    fun toolCallsJson(id: String, created: Long, model: String, calls: List<ToolCallOut>): String {
        val arr = calls.joinToString(",") { c ->
            """{"id":${quote(c.id)},"type":"function","function":{"name":${quote(c.name)},"arguments":${quote(c.argumentsJson)}}}"""
        }
        return """{"id":${quote(id)},"object":"chat.completion","created":$created,"model":${quote(model)},"choices":[{"index":0,"message":{"role":"assistant","content":null,"tool_calls":[$arr]},"finish_reason":"tool_calls"}]}"""
    }

    /**
     * Returns the content of strings and also the literal text of numbers and booleans (42 gives
     * "42"); JsonNull, objects and arrays give null.
     */
    private fun str(el: JsonElement?): String? = (el as? JsonPrimitive)?.takeIf { it.isString || el !is JsonNull }?.content

    private fun textOf(el: JsonElement?): String? = when (el) {
        // Objects fall to the else branch and give null. An array with no "text" parts also gives
        // null instead of "".
        null, is JsonNull -> null
        is JsonPrimitive -> el.content
        is JsonArray -> el.filterIsInstance<JsonObject>()
            .mapNotNull { str(it["text"]) }.joinToString(" ").ifEmpty { null }
        else -> null
    }

    private fun orEmptyArray(a: JsonArray?): JsonArray = a ?: JsonArray(emptyList())

    private fun quote(s: String): String = buildString {
        append('"')
        // Quote, backslash, newline, carriage return and tab get short escapes, other control
        // characters \u escapes; every other character is copied as is.
        for (c in s) when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            in '\u0000'..'\u001f' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}
