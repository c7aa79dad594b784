package pl.valnevo.gemmaserver.engine

import kotlinx.serialization.json.Json

/**
 * Structured-output support: instruction generation (system prompt) and
 * output cleanup + JSON validity checking.
 */
object StructuredOutput {

    /** System-prompt suffix steering the model into JSON mode, or null for [ResponseFormat.None]. */
    fun systemSuffix(format: ResponseFormat): String? = when (format) {
        // Null means callers add no JSON instruction to the system prompt.
        ResponseFormat.None -> null
        ResponseFormat.JsonObject ->
            "You MUST reply with a single valid JSON object and nothing else. " +
                "No prose, no explanations, no markdown code fences."
        is ResponseFormat.JsonSchema ->
            "You MUST reply with a single valid JSON value that strictly conforms to this JSON Schema. " +
                "Output only the JSON — no prose, no explanations, no markdown code fences.\n" +
                "JSON Schema:\n" + format.schema
    }

    /**
     * Clean up the model's output (strip markdown fences, trim whitespace, extract the outermost
     * JSON object/array).
     */
    fun clean(raw: String): String {
        var s = raw.trim()
        // Strip a surrounding markdown code fence, e.g. ```json ... ```
        if (s.startsWith("```")) {
            // Drops the whole opening fence line, including a language tag such as json. A fence
            // with no newline stays and is cut by the bracket extraction below.
            val firstNl = s.indexOf('\n')
            if (firstNl >= 0) s = s.substring(firstNl + 1)
            val lastFence = s.lastIndexOf("```")
            if (lastFence >= 0) s = s.substring(0, lastFence)
            s = s.trim()
        }
        // Extract the outermost JSON value if extra prose surrounds it.
        val start = listOf(s.indexOf('{'), s.indexOf('[')).filter { it >= 0 }.minOrNull() ?: -1
        // This is -1 when neither closing bracket occurs.
        val end = listOf(s.lastIndexOf('}'), s.lastIndexOf(']')).max()
        // Skipped when there is no opener or the last closer comes before the first opener.
        // Example: `Here: {"a":1} ok` keeps `{"a":1}`.
        if (start in 0..end) s = s.substring(start, end + 1).trim()
        return s
    }

    /** True if [s] parses as JSON. */
    fun isValidJson(s: String): Boolean =
        runCatching { json.parseToJsonElement(s) }.isSuccess

    private val json = Json { ignoreUnknownKeys = true }
}
