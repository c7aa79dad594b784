package pl.valnevo.gemmaserver.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.valnevo.gemmaserver.api.AdminState
import pl.valnevo.gemmaserver.api.ApiError
import pl.valnevo.gemmaserver.api.CameraCaptureRequest
import pl.valnevo.gemmaserver.api.CameraCaptureResponse
import pl.valnevo.gemmaserver.api.ChatCompletionRequest
import pl.valnevo.gemmaserver.api.ChatCompletionResponse
import pl.valnevo.gemmaserver.api.ErrorResponse
import pl.valnevo.gemmaserver.api.MediaRef
import pl.valnevo.gemmaserver.api.ModelObject
import pl.valnevo.gemmaserver.api.ModelRequest
import pl.valnevo.gemmaserver.api.ModelsResponse
import pl.valnevo.gemmaserver.api.OkResponse
import pl.valnevo.gemmaserver.api.OllamaApi
import pl.valnevo.gemmaserver.api.OllamaChatRequest
import pl.valnevo.gemmaserver.api.OllamaGenerateRequest
import pl.valnevo.gemmaserver.api.OllamaParsed
import pl.valnevo.gemmaserver.api.OpenAiApi
import pl.valnevo.gemmaserver.api.ServerActionRequest
import pl.valnevo.gemmaserver.api.SettingsPatch
import pl.valnevo.gemmaserver.api.ToolBridge
import pl.valnevo.gemmaserver.api.VisionDetect
import pl.valnevo.gemmaserver.api.VisionDetectRequest
import pl.valnevo.gemmaserver.api.llmJson
import pl.valnevo.gemmaserver.camera.CameraLens
import pl.valnevo.gemmaserver.camera.CameraRef
import pl.valnevo.gemmaserver.engine.Attachment
import pl.valnevo.gemmaserver.engine.ChatOutcome
import pl.valnevo.gemmaserver.engine.EngineState
import pl.valnevo.gemmaserver.engine.GenChunk
import pl.valnevo.gemmaserver.engine.GenerationParams
import pl.valnevo.gemmaserver.engine.MultimodalPrompt
import pl.valnevo.gemmaserver.engine.ResponseFormat
import pl.valnevo.gemmaserver.engine.StructuredOutput
import pl.valnevo.gemmaserver.logs.LogCategory
import pl.valnevo.gemmaserver.media.MediaDecodeException
import pl.valnevo.gemmaserver.media.MediaDecoder
import pl.valnevo.gemmaserver.metrics.RequestRecord
import pl.valnevo.gemmaserver.metrics.TokenMeter
import pl.valnevo.gemmaserver.settings.AppSettings

/** A request that ends in an [ErrorResponse] with [status]. */
private class HttpError(val status: HttpStatusCode, message: String, val type: String) : Exception(message)

private val NDJSON = ContentType("application", "x-ndjson")

/** The HTTP API: health, OpenAI, Ollama, camera, vision and admin routes. */
fun Application.llmModule(deps: ServerDeps) {
    routing {
        get("/health") {
            serve(deps, open = true) {
                val loaded = deps.engineState.value as? EngineState.Loaded
                val body = buildJsonObject {
                    put("status", "ok")
                    put("loaded", loaded != null)
                    put("model", loaded?.model?.id)
                }
                call.respondText(body.toString(), ContentType.Application.Json)
                0
            }
        }

        // ---- OpenAI ------------------------------------------------------------
        get("/v1/models") {
            serve(deps, { it.openAiEnabled }) {
                respondJson(ModelsResponse.serializer(), ModelsResponse(data = deps.availableModels().map { ModelObject(it.id) }))
                0
            }
        }
        post("/v1/chat/completions") {
            serve(deps, { it.openAiEnabled }) {
                val model = loadedModel(deps)
                val body = call.receiveText()
                val id = "chatcmpl-" + UUID.randomUUID().toString().replace("-", "")
                val created = System.currentTimeMillis() / 1000
                val root = ToolBridge.root(body)
                if (ToolBridge.hasTools(root)) {
                    val outcome = deps.queue.chatWithTools(
                        ToolBridge.parseHistory(root!!), ToolBridge.parseTools(root), ToolBridge.parseParams(root),
                    )
                    when (outcome) {
                        is ChatOutcome.Calls -> {
                            call.respondText(ToolBridge.toolCallsJson(id, created, model, outcome.calls), ContentType.Application.Json)
                            TokenMeter.estimateTokens(outcome.calls.joinToString { it.argumentsJson })
                        }
                        is ChatOutcome.Text -> {
                            respondJson(ChatCompletionResponse.serializer(), OpenAiApi.syncResponse(id, created, model, outcome.text))
                            TokenMeter.estimateTokens(outcome.text)
                        }
                    }
                } else {
                    val req = decode(ChatCompletionRequest.serializer(), body)
                    val parsed = OpenAiApi.parse(req)
                    val prompt = MultimodalPrompt(parsed.system, parsed.text, parsed.media.map { attachment(deps, it) })
                    val params = OpenAiApi.params(req)
                    val answer = StringBuilder()
                    val reasoning = StringBuilder()
                    if (req.stream) {
                        call.respondTextWriter(ContentType.Text.EventStream) {
                            deps.queue.generateRich(prompt, params).collect { chunk ->
                                when (chunk) {
                                    is GenChunk.Answer -> write(OpenAiApi.sseChunk(id, created, model, chunk.text)).also { answer.append(chunk.text) }
                                    is GenChunk.Reasoning -> write(OpenAiApi.sseReasoningChunk(id, created, model, chunk.text))
                                }
                                flush()
                            }
                            write(OpenAiApi.sseDone())
                        }
                    } else {
                        deps.queue.generateRich(prompt, params).collect { chunk ->
                            when (chunk) {
                                is GenChunk.Answer -> answer.append(chunk.text)
                                is GenChunk.Reasoning -> reasoning.append(chunk.text)
                            }
                        }
                        respondJson(
                            ChatCompletionResponse.serializer(),
                            OpenAiApi.syncResponse(id, created, model, answer.toString(), reasoning.toString()),
                        )
                    }
                    TokenMeter.estimateTokens(answer.toString())
                }
            }
        }
        post("/v1/vision/detect") {
            serve(deps, { it.openAiEnabled }) {
                val model = loadedModel(deps)
                val req = decode(VisionDetectRequest.serializer(), call.receiveText())
                val source = req.source() ?: throw HttpError(HttpStatusCode.BadRequest, "image or image_url is required", "invalid_request_error")
                val image = attachment(deps, MediaRef.ImageUrl(source))
                val base = GenerationParams()
                val params = base.copy(
                    temperature = req.temperature ?: base.temperature,
                    responseFormat = ResponseFormat.JsonSchema(VisionDetect.SCHEMA, "detections"),
                )
                val text = generate(deps, MultimodalPrompt(null, VisionDetect.instruction(req.labels, req.prompt), listOf(image)), params)
                if (!StructuredOutput.isValidJson(text)) {
                    throw HttpError(HttpStatusCode.BadGateway, "$model did not answer valid JSON", "invalid_model_output")
                }
                call.respondText(text, ContentType.Application.Json)
                TokenMeter.estimateTokens(text)
            }
        }

        // ---- Camera ------------------------------------------------------------
        post("/v1/camera/capture") {
            serve(deps, { it.cameraApiEnabled }) {
                val model = loadedModel(deps)
                val req = decode(CameraCaptureRequest.serializer(), call.receiveText().ifBlank { "{}" })
                val jpeg = capture(deps, CameraRef.lensFromName(req.camera))
                val base = GenerationParams()
                val params = base.copy(
                    temperature = req.temperature ?: base.temperature,
                    topP = req.top_p ?: base.topP,
                    maxTokens = req.max_tokens ?: base.maxTokens,
                )
                val text = generate(deps, MultimodalPrompt(null, req.prompt, listOf(Attachment.Image(jpeg, "jpeg"))), params)
                val image = if (req.return_image) Base64.getEncoder().encodeToString(jpeg) else null
                respondJson(CameraCaptureResponse.serializer(), CameraCaptureResponse(model, text, image))
                TokenMeter.estimateTokens(text)
            }
        }

        // ---- Ollama ------------------------------------------------------------
        get("/api/tags") {
            serve(deps, { it.ollamaEnabled }) {
                call.respondText(OllamaApi.tags(deps.availableModels()), ContentType.Application.Json)
                0
            }
        }
        post("/api/chat") {
            serve(deps, { it.ollamaEnabled }) {
                val req = decode(OllamaChatRequest.serializer(), call.receiveText())
                ollama(deps, OllamaApi.fromChat(req), req.stream, OllamaApi::chatChunk, OllamaApi::chatDone)
            }
        }
        post("/api/generate") {
            serve(deps, { it.ollamaEnabled }) {
                val req = decode(OllamaGenerateRequest.serializer(), call.receiveText())
                ollama(deps, OllamaApi.fromGenerate(req), req.stream, OllamaApi::generateChunk, OllamaApi::generateDone)
            }
        }

        // ---- Admin -------------------------------------------------------------
        get("/admin/state") {
            serve(deps) {
                val s = deps.settings()
                val loaded = deps.engineState.value as? EngineState.Loaded
                val metrics = deps.metrics.snapshot()
                val state = AdminState(
                    loaded = loaded != null,
                    model = loaded?.model?.id.orEmpty(),
                    backend = loaded?.backend?.name.orEmpty(),
                    uptimeSeconds = metrics.uptimeSeconds,
                    totalRequests = metrics.totalRequests,
                    remoteControl = deps.applySettings != null && deps.serverAction != null && deps.setModel != null,
                    port = s.port,
                    backendSetting = s.backend.name,
                    profile = s.profile.name,
                    selectedModelId = s.selectedModelId,
                    requireToken = s.requireToken,
                    openAiEnabled = s.openAiEnabled,
                    ollamaEnabled = s.ollamaEnabled,
                    cameraApiEnabled = s.cameraApiEnabled,
                    mqttEnabled = s.mqttEnabled,
                    mqttHost = s.mqttHost,
                    mqttPort = s.mqttPort,
                    mqttBaseTopic = s.mqttBaseTopic,
                    availableModels = deps.availableModels().map { it.id },
                )
                respondJson(AdminState.serializer(), state)
                0
            }
        }
        post("/admin/settings") {
            serve(deps) {
                val patch = decode(SettingsPatch.serializer(), call.receiveText())
                control(deps.applySettings)(patch.applyTo(deps.settings()))
                respondJson(OkResponse.serializer(), OkResponse())
                0
            }
        }
        post("/admin/action") {
            serve(deps) {
                val req = decode(ServerActionRequest.serializer(), call.receiveText())
                control(deps.serverAction)(req.action)
                respondJson(OkResponse.serializer(), OkResponse(message = req.action))
                0
            }
        }
        post("/admin/model") {
            serve(deps) {
                val req = decode(ModelRequest.serializer(), call.receiveText())
                control(deps.setModel)(req.id)
                respondJson(OkResponse.serializer(), OkResponse(message = req.id))
                0
            }
        }
    }
}

/**
 * Runs one route: the API key (all but [open] routes), the route's API switch, then [block],
 * which answers and returns the tokens it produced. Errors answer as [ErrorResponse]; every
 * request is recorded in the metrics and the log.
 */
private suspend fun RoutingContext.serve(
    deps: ServerDeps,
    enabled: (AppSettings) -> Boolean = { true },
    open: Boolean = false,
    block: suspend RoutingContext.() -> Int,
) {
    val started = System.currentTimeMillis()
    val endpoint = "${call.request.httpMethod.value} ${call.request.path()}"
    var tokens = 0
    val status = try {
        val s = deps.settings()
        if (!open && s.requireToken && s.apiKey.isNotEmpty() &&
            call.request.headers["Authorization"] != "Bearer ${s.apiKey}"
        ) {
            throw HttpError(HttpStatusCode.Unauthorized, "invalid or missing API key", "authentication_error")
        }
        if (!enabled(s)) throw HttpError(HttpStatusCode.NotFound, "this API is disabled", "not_found")
        tokens = block()
        HttpStatusCode.OK
    } catch (e: Exception) {
        val error = when (e) {
            is HttpError -> e
            is MediaDecodeException, is IllegalArgumentException ->
                HttpError(HttpStatusCode.BadRequest, e.message.orEmpty(), "invalid_request_error")
            else -> HttpError(HttpStatusCode.InternalServerError, e.message ?: e.toString(), "server_error")
        }
        val body = llmJson.encodeToString(ErrorResponse.serializer(), ErrorResponse(ApiError(error.message.orEmpty(), error.type)))
        runCatching { call.respondText(body, ContentType.Application.Json, error.status) }
        error.status
    }
    val elapsed = System.currentTimeMillis() - started
    deps.metrics.record(RequestRecord(endpoint, status.value, elapsed, tokens, TokenMeter.tokensPerSecond(tokens, elapsed)))
    val category = when (status) {
        HttpStatusCode.OK -> LogCategory.API
        HttpStatusCode.Unauthorized -> LogCategory.SECURITY
        else -> LogCategory.ERROR
    }
    deps.logs.log(category, "$endpoint ${status.value} ${elapsed}ms ${tokens}tok", System.currentTimeMillis())
}

private suspend fun <T> RoutingContext.respondJson(serializer: KSerializer<T>, value: T) =
    call.respondText(llmJson.encodeToString(serializer, value), ContentType.Application.Json)

private fun <T> decode(serializer: KSerializer<T>, body: String): T = try {
    llmJson.decodeFromString(serializer, body)
} catch (e: SerializationException) {
    throw HttpError(HttpStatusCode.BadRequest, "bad request body: ${e.message}", "invalid_request_error")
} catch (e: IllegalArgumentException) {
    throw HttpError(HttpStatusCode.BadRequest, "bad request body: ${e.message}", "invalid_request_error")
}

private fun loadedModel(deps: ServerDeps): String =
    (deps.engineState.value as? EngineState.Loaded)?.model?.id
        ?: throw HttpError(HttpStatusCode.ServiceUnavailable, "no model loaded", "model_not_loaded")

private fun <T> control(callback: (suspend (T) -> Unit)?): suspend (T) -> Unit =
    callback ?: throw HttpError(HttpStatusCode.NotImplemented, "remote control is not available", "not_supported")

private suspend fun capture(deps: ServerDeps, lens: CameraLens): ByteArray {
    if (!deps.settings().cameraApiEnabled) throw MediaDecodeException("the camera API is disabled")
    return deps.captureImage?.invoke(lens) ?: throw HttpError(HttpStatusCode.ServiceUnavailable, "camera capture failed", "camera_unavailable")
}

/** A `data:` URL, a `camera://` URL or a base64 audio block as an engine attachment. */
private suspend fun attachment(deps: ServerDeps, ref: MediaRef): Attachment = when (ref) {
    is MediaRef.ImageUrl -> if (ref.url.trim().startsWith("camera://")) {
        val lens = CameraRef.parse(ref.url) ?: throw MediaDecodeException("unknown camera: ${ref.url}")
        Attachment.Image(capture(deps, lens), "jpeg")
    } else {
        MediaDecoder.decodeImageUrl(ref.url).let { Attachment.Image(it.bytes, it.format) }
    }
    is MediaRef.InputAudio -> MediaDecoder.decodeInputAudio(ref.base64, ref.format).let { Attachment.Audio(it.bytes, it.format) }
}

private suspend fun generate(deps: ServerDeps, prompt: MultimodalPrompt, params: GenerationParams): String {
    val out = StringBuilder()
    deps.queue.generate(prompt, params).collect { out.append(it) }
    return out.toString()
}

/** An Ollama answer: NDJSON lines by default, one object with `"stream": false`. */
private suspend fun RoutingContext.ollama(
    deps: ServerDeps,
    parsed: OllamaParsed,
    stream: Boolean,
    chunk: (String, String, Boolean) -> String,
    done: (String, Int, Long) -> String,
): Int {
    val model = loadedModel(deps)
    // Raw base64 images go through the same data: URL decoding as OpenAI image parts.
    val images = parsed.attachments.map { attachment(deps, MediaRef.ImageUrl("data:image/jpeg;base64,$it")) }
    val prompt = MultimodalPrompt(parsed.system, parsed.text, images)
    val started = System.nanoTime()
    val answer = StringBuilder()
    if (stream) {
        call.respondTextWriter(NDJSON) {
            deps.queue.generate(prompt, GenerationParams()).collect { piece ->
                answer.append(piece)
                write(chunk(model, piece, false))
                flush()
            }
            write(done(model, TokenMeter.estimateTokens(answer.toString()), System.nanoTime() - started))
        }
    } else {
        deps.queue.generate(prompt, GenerationParams()).collect { answer.append(it) }
        call.respondText(chunk(model, answer.toString(), true).trimEnd(), ContentType.Application.Json)
    }
    return TokenMeter.estimateTokens(answer.toString())
}
