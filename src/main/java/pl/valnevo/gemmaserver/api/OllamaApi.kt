/*
 * Turns Ollama-style generate and chat requests into one OllamaParsed prompt, and builds the JSON
 * text sent back. Writers assemble JSON by string templates, running free text and model ids in
 * the list through jsonStr. Every stream line ends in "\n", so a response is newline-delimited
 * JSON, and a done line carries eval_count and total_duration.
 */
package pl.valnevo.gemmaserver.api

import pl.valnevo.gemmaserver.engine.ModelInfo

/** The subset of the Ollama API we emulate. */
object OllamaApi {

    // ---- request parsing ----------------------------------------------------

    fun fromGenerate(req: OllamaGenerateRequest): OllamaParsed =
        OllamaParsed(system = req.system, text = req.prompt, imagesB64 = req.images.orEmpty())

    /**
     * System messages are joined by newlines, or give null when there are none. Other non-empty
     * messages are joined in order without role labels. For example, [system "S", user "hi",
     * assistant "", user "bye"] gives system "S" and text "hi\nbye".
     */
    fun fromChat(req: OllamaChatRequest): OllamaParsed {
        val sys = req.messages.filter { it.role == "system" }
            .takeIf { it.isNotEmpty() }?.joinToString("\n") { it.content }
        val turns = req.messages.filter { it.role != "system" && it.content.isNotEmpty() }
            .joinToString("\n") { it.content }
        // Images come from every message, system ones included, in message order.
        val images = req.messages.flatMap { it.images.orEmpty() }
        return OllamaParsed(system = sys, text = turns, imagesB64 = images)
    }

    // ---- NDJSON writers -----------------------------------------------------

    fun generateChunk(model: String, piece: String, done: Boolean): String =
        """{"model":"$model","response":${jsonStr(piece)},"done":$done}""" + "\n"

    /**
     * The final line has an empty response plus stats, with the duration given in nanoseconds.
     */
    fun generateDone(model: String, evalCount: Int, totalDurationNanos: Long): String =
        """{"model":"$model","response":"","done":true,"eval_count":$evalCount,"total_duration":$totalDurationNanos}""" + "\n"

    fun chatChunk(model: String, piece: String, done: Boolean): String =
        """{"model":"$model","message":{"role":"assistant","content":${jsonStr(piece)}},"done":$done}""" + "\n"

    fun chatDone(model: String, evalCount: Int, totalDurationNanos: Long): String =
        """{"model":"$model","message":{"role":"assistant","content":""},"done":true,"eval_count":$evalCount,"total_duration":$totalDurationNanos}""" + "\n"

    // ---- model list ---------------------------------------------------------

    fun tags(models: List<ModelInfo>): String = """{"models":[""" +
        models.joinToString(",") { m ->
            """{"name":${jsonStr(m.id)},"model":${jsonStr(m.id)},"size":${m.sizeBytes},"details":{"format":"litertlm","family":"gemma"}}"""
        } + "]}"

    /**
     * Escapes backslash, quote, newline, CR and tab, so a"b becomes "a\"b", and other control
     * characters as \u escapes.
     */
    private fun jsonStr(s: String): String = buildString {
        append('"')
        for (c in s) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            in '\u0000'..'\u001f' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}
