/*
 * Tests the HTTP API by running HttpServerHost on a free local port over InferenceQueue and a
 * LiteRtLmEngine loaded on CPU from a small file. The ServerDeps callbacks are backed by this
 * class's fields, so tests can change settings between calls and read back recorded actions. In
 * this setup an answer repeats the user's text, preceded by "[image: N bytes]" for each image,
 * which lets the tests see exactly what reached the model. call() sends GET or POST through OkHttp
 * and returns the status and body text.
 */
package pl.valnevo.gemmaserver.server

import java.io.File
import java.net.ServerSocket
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.valnevo.gemmaserver.TestDevice
import pl.valnevo.gemmaserver.api.llmJson
import pl.valnevo.gemmaserver.engine.Backend
import pl.valnevo.gemmaserver.engine.LiteRtLmEngine
import pl.valnevo.gemmaserver.engine.ModelInfo
import pl.valnevo.gemmaserver.settings.AppSettings

/** The HTTP API through HttpServerHost, InferenceQueue and LiteRtLmEngine on the stand-in runtime. */
@RunWith(RobolectricTestRunner::class)
class LlmModuleTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The socket is closed at once, leaving a port the OS just reported free; the server binds it
     * next.
     */
    private var settings = AppSettings(port = ServerSocket(0).use { it.localPort })
    /**
     * Records server actions and model switches in the order the API triggers them.
     */
    private val calls = mutableListOf<String>()
    private lateinit var engine: LiteRtLmEngine
    private lateinit var deps: ServerDeps
    private lateinit var host: HttpServerHost
    private val http = OkHttpClient()

    @Before
    fun setUp() {
        // The file starts with the LITERTLM header, and its length becomes the model's reported
        // size.
        val file = tmp.newFile("gemma-4-E2B-it.litertlm").apply { writeText("LITERTLM test model") }
        val model = ModelInfo("gemma-4-E2B-it", file.path, file.length())
        engine = LiteRtLmEngine(tmp.newFolder())
        runBlocking { engine.load(model, Backend.CPU) }
        deps = ServerDeps(
            queue = InferenceQueue(engine),
            engineState = engine.state,
            availableModels = { listOf(model) },
            settings = { settings },
            captureImage = { lens -> ByteArray(if (lens.name == "FRONT") 3 else 5) },
            applySettings = { settings = it },
            serverAction = { calls += it },
            setModel = { calls += "model:$it" },
        )
        host = HttpServerHost(deps).also { it.start() }
    }

    @After
    fun tearDown() = host.stop()

    private fun call(path: String, body: String? = null, key: String? = null): Pair<Int, String> {
        val b = Request.Builder().url("http://127.0.0.1:${settings.port}$path")
        // With a body the request is a JSON POST; without one it stays a GET.
        if (body != null) b.post(body.toRequestBody("application/json".toMediaType()))
        if (key != null) b.header("Authorization", "Bearer $key")
        // use() closes the response after its body has been read in full.
        return http.newCall(b.build()).execute().use { it.code to it.body!!.string() }
    }

    private fun json(s: String) = llmJson.parseToJsonElement(s).jsonObject

    /**
     * Pulls choices[0].message.content out of an OpenAI-style reply.
     */
    private fun content(reply: String) =
        json(reply)["choices"]!!.jsonArray[0].jsonObject["message"]!!.jsonObject["content"]!!.jsonPrimitive.content

    @Test
    fun healthAndModelLists() {
        val health = json(call("/health").second)
        assertEquals("ok", health["status"]!!.jsonPrimitive.content)
        assertEquals("gemma-4-E2B-it", health["model"]!!.jsonPrimitive.content)
        assertEquals("gemma-4-E2B-it", json(call("/v1/models").second)["data"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content)
        // Checks the raw text, so the shape of the reply around the name does not matter.
        assertTrue(call("/api/tags").second.contains(""""name":"gemma-4-E2B-it""""))
    }

    @Test
    fun chatCompletionAnswersWithMediaAndRecordsMetrics() {
        settings = settings.copy(cameraApiEnabled = true)
        // Four zero bytes, sent as a PNG data URL; only their count shows up in the answer.
        val png = Base64.getEncoder().encodeToString(ByteArray(4))
        val (code, body) = call(
            "/v1/chat/completions",
            """{"messages":[{"role":"user","content":[{"type":"text","text":"what is this"},
               {"type":"image_url","image_url":{"url":"data:image/png;base64,$png"}},
               {"type":"image_url","image_url":{"url":"camera://front"}}]}]}""",
        )
        assertEquals(200, code)
        assertTrue(json(body)["id"]!!.jsonPrimitive.content.startsWith("chatcmpl-"))
        // Both images come before the text, in request order: 4 inline bytes, then 3 from the
        // front camera.
        assertEquals("[image: 4 bytes] [image: 3 bytes] what is this", content(body))
        // The record and the log line are written once the answer has gone out.
        TestDevice.waitUntil("log line") { deps.logs.exportText().contains("POST /v1/chat/completions 200") }
        val last = deps.metrics.snapshot().recent.last()
        assertEquals("POST /v1/chat/completions" to 200, last.endpoint to last.status)
        assertTrue(last.tokens > 0)
    }

    @Test
    fun streamingSendsReasoningThenAnswerFrames() {
        // With reasoning_effort high, the stream carries reasoning deltas before the answer.
        val body = call("/v1/chat/completions", """{"stream":true,"reasoning_effort":"high","messages":[{"role":"user","content":"hello there"}]}""").second
        // Server-sent events are separated by blank lines; the final frame is the [DONE] marker.
        val frames = body.split("\n\n").filter { it.isNotBlank() }
        assertEquals("data: [DONE]", frames.last())
        val deltas = frames.dropLast(1).map { json(it.removePrefix("data: "))["choices"]!!.jsonArray[0].jsonObject["delta"]!!.jsonObject }
        assertTrue("reasoning comes first", "reasoning_content" in deltas.first())
        // Joining the content deltas rebuilds the whole answer, here the user's text.
        assertEquals("hello there", deltas.mapNotNull { it["content"]?.jsonPrimitive?.content }.joinToString(""))
    }

    @Test
    fun toolsAnswerToolCallsAndJsonFormatsAreCleaned() {
        val tools = """"tools":[{"type":"function","function":{"name":"get_weather","parameters":{"type":"object"}}}]"""
        // A message naming a declared tool followed by JSON arguments comes back as a tool call
        // with those arguments.
        val reply = json(call("/v1/chat/completions", """{$tools,"messages":[{"role":"user","content":"get_weather {\"city\":\"Oslo\"}"}]}""").second)
        val choice = reply["choices"]!!.jsonArray[0].jsonObject
        assertEquals("tool_calls", choice["finish_reason"]!!.jsonPrimitive.content)
        val fn = choice["message"]!!.jsonObject["tool_calls"]!!.jsonArray[0].jsonObject["function"]!!.jsonObject
        assertEquals("get_weather" to """{"city":"Oslo"}""", fn["name"]!!.jsonPrimitive.content to fn["arguments"]!!.jsonPrimitive.content)
        // A message that names no tool gets a plain text answer, even when tools are declared.
        val text = content(call("/v1/chat/completions", """{$tools,"messages":[{"role":"user","content":"hi"}]}""").second)
        assertEquals("hi", text)
        // With json_object format the answer's content is itself JSON, and the text sits under
        // "answer".
        val obj = content(call("/v1/chat/completions", """{"response_format":{"type":"json_object"},"messages":[{"role":"user","content":"x"}]}""").second)
        assertEquals("x", json(obj)["answer"]!!.jsonPrimitive.content)
    }

    @Test
    fun ollamaChatStreamsNdjsonAndGenerateAnswersOnce() {
        // The Ollama chat reply is newline-delimited JSON: content lines, then a final line with
        // done true.
        val lines = call("/api/chat", """{"messages":[{"role":"user","content":"one two"}]}""").second.trim().lines().map(::json)
        assertEquals("one two", lines.dropLast(1).joinToString("") { it["message"]!!.jsonObject["content"]!!.jsonPrimitive.content })
        assertEquals("true", lines.last()["done"]!!.jsonPrimitive.content)
        val img = Base64.getEncoder().encodeToString(ByteArray(6))
        // With stream false, generate returns one object that holds the whole response.
        val once = json(call("/api/generate", """{"prompt":"see","stream":false,"images":["$img"]}""").second)
        assertEquals("[image: 6 bytes] see", once["response"]!!.jsonPrimitive.content)
        assertEquals("true", once["done"]!!.jsonPrimitive.content)
    }

    @Test
    fun cameraCaptureAndVisionDetect() {
        // The camera endpoint answers 404 while the camera API is disabled.
        assertEquals(404, call("/v1/camera/capture", "{}").first)
        settings = settings.copy(cameraApiEnabled = true)
        val cap = json(call("/v1/camera/capture", """{"prompt":"look","camera":"front","return_image":true}""").second)
        assertEquals("[image: 3 bytes] look", cap["text"]!!.jsonPrimitive.content)
        // return_image sends back the captured bytes, here the front lens's 3, as Base64.
        assertEquals(Base64.getEncoder().encodeToString(ByteArray(3)), cap["image_base64"]!!.jsonPrimitive.content)
        val detect = call("/v1/vision/detect", """{"image_url":"camera://back","labels":["cat"]}""")
        assertEquals(200, detect.first)
        // The back lens gives 5 bytes, and the prompt built from the labels starts with this
        // phrase.
        assertTrue(json(detect.second)["answer"]!!.jsonPrimitive.content.startsWith("[image: 5 bytes] Detect the objects"))
        // A detect request with no image is rejected with 400.
        assertEquals(400, call("/v1/vision/detect", "{}").first)
    }

    @Test
    fun adminStateAndWrites() {
        val state = json(call("/admin/state").second)
        // Remote control is reported as on while an applySettings callback exists.
        assertEquals("true", state["remoteControl"]!!.jsonPrimitive.content)
        assertEquals("gemma-4-E2B-it", (state["availableModels"] as JsonArray)[0].jsonPrimitive.content)
        assertEquals(200, call("/admin/settings", """{"ollamaEnabled":false,"profile":"max"}""").first)
        assertFalse(settings.ollamaEnabled)
        // The lower-case profile "max" is stored as the enum constant MAX.
        assertEquals("MAX", settings.profile.name)
        call("/admin/action", """{"action":"restart"}""")
        call("/admin/model", """{"id":"gemma-4-E2B-it"}""")
        assertEquals(listOf("restart", "model:gemma-4-E2B-it"), calls)
        host.stop()
        // When the host is rebuilt without applySettings, settings writes answer 501 and remote
        // control is reported as off.
        host = HttpServerHost(deps.copy(applySettings = null)).also { it.start() }
        assertEquals(501, call("/admin/settings", "{}").first)
        assertEquals("false", json(call("/admin/state").second)["remoteControl"]!!.jsonPrimitive.content)
    }

    @Test
    fun keySwitchesModelAndBodyRules() {
        settings = settings.copy(requireToken = true, apiKey = "k1")
        // /health still answers without a key while tokens are required.
        assertEquals(200, call("/health").first)
        val denied = call("/v1/models")
        assertEquals(401, denied.first)
        assertEquals("authentication_error", json(denied.second)["error"]!!.jsonObject["type"]!!.jsonPrimitive.content)
        // The admin endpoints check the bearer key as well.
        assertEquals(401, call("/admin/state", key = "wrong").first)
        assertEquals(200, call("/v1/models", key = "k1").first)
        settings = settings.copy(requireToken = false, openAiEnabled = false, ollamaEnabled = false)
        // With both API switches off, their endpoints answer 404.
        assertEquals(404, call("/v1/chat/completions", "{}").first)
        assertEquals(404, call("/api/tags").first)
        settings = settings.copy(openAiEnabled = true)
        // Bodies that are not JSON, GIF data URLs and remote image URLs are each rejected with
        // 400.
        assertEquals(400, call("/v1/chat/completions", "not json").first)
        val gif = """{"messages":[{"role":"user","content":[{"type":"image_url","image_url":{"url":"data:image/gif;base64,AA=="}}]}]}"""
        assertEquals(400, call("/v1/chat/completions", gif).first)
        val remote = gif.replace("data:image/gif;base64,AA==", "https://host.invalid/a.png")
        assertEquals(400, call("/v1/chat/completions", remote).first)
        runBlocking { engine.unload() }
        // Once the engine is unloaded, a chat request gets 503.
        assertEquals(503, call("/v1/chat/completions", """{"messages":[]}""").first)
        // Requests rejected for auth are still recorded in metrics.
        assertTrue(deps.metrics.snapshot().recent.any { it.status == 401 })
    }
}
