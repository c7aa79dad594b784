/*
 * Checks the mapping between wire formats and the engine's inputs without a server. It covers
 * OpenAiApi parsing and parameter mapping, the message content serializer, response encoding,
 * ToolBridge reading raw tool requests, OllamaApi request flattening and Entitlements clamping.
 * Each test builds its input as JSON text or data objects, runs one mapper and compares whole
 * results. A change to field names, join separators or ordering therefore shows up as an exact
 * mismatch.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.valnevo.gemmaserver.billing.Entitlements
import pl.valnevo.gemmaserver.engine.ResponseFormat
import pl.valnevo.gemmaserver.engine.ToolCallOut
import pl.valnevo.gemmaserver.settings.AccessScope
import pl.valnevo.gemmaserver.settings.AppSettings
import pl.valnevo.gemmaserver.settings.PerformanceProfile

class ApiMappingTest {
    /**
     * Decodes through llmJson itself, so these tests also pin its settings: the first request
     * carries an unknown key and must still parse.
     */
    private fun chat(json: String) = llmJson.decodeFromString(ChatCompletionRequest.serializer(), json)

    @Test
    fun openAiParseJoinsSystemAndKeepsMediaInOrder() {
        // There are two system messages and two user messages. Systems join as a and b on two
        // lines, and user texts as hi and there. The empty assistant turn adds nothing, and media
        // keep message order, image before audio.
        val p = OpenAiApi.parse(chat("""{"model":"x","unknown":1,"messages":[
            {"role":"system","content":"a"},{"role":"system","content":"b"},
            {"role":"user","content":[{"type":"text","text":"hi"},{"type":"image_url","image_url":{"url":"data:image/png;base64,AA=="}}]},
            {"role":"assistant","content":""},
            {"role":"user","content":[{"type":"input_audio","input_audio":{"data":"AQ==","format":"wav"}},{"type":"text","text":"there"}]}]}"""))
        assertEquals("a\nb", p.system)
        assertEquals("hi\nthere", p.text)
        assertEquals(listOf(MediaRef.ImageUrl("data:image/png;base64,AA=="), MediaRef.InputAudio("AQ==", "wav")), p.media)
    }

    @Test
    fun openAiParamsMapReasoningAndResponseFormats() {
        // reasoning_effort "low" turns thinking on and "none" turns it off. A json_schema format
        // keeps its schema as compact JSON text plus its name, and a request with no format maps
        // to ResponseFormat.None.
        val p = OpenAiApi.params(chat("""{"temperature":0.2,"top_p":0.5,"max_tokens":7,"stop":["x"],"reasoning_effort":"low",
            "response_format":{"type":"json_schema","json_schema":{"name":"n","schema":{"type":"object"}}}}"""))
        assertEquals(0.2f, p.temperature)
        assertEquals(0.5f, p.topP)
        assertEquals(7, p.maxTokens)
        assertEquals(listOf("x"), p.stop)
        assertTrue(p.thinking)
        assertEquals(ResponseFormat.JsonSchema("""{"type":"object"}""", "n"), p.responseFormat)
        val q = OpenAiApi.params(chat("""{"reasoning_effort":"none","response_format":{"type":"json_object"}}"""))
        assertFalse(q.thinking)
        assertEquals(ResponseFormat.JsonObject, q.responseFormat)
        assertEquals(ResponseFormat.None, OpenAiApi.params(chat("{}")).responseFormat)
    }

    @Test
    fun contentSerializerReadsAndWritesStringsAndParts() {
        val text = ChatMessage("user", MessageContent.Text("hi"))
        val parts = ChatMessage("user", MessageContent.Parts(listOf(ContentPart("text", text = "a"))))
        assertEquals("""{"role":"user","content":"hi"}""", llmJson.encodeToString(ChatMessage.serializer(), text))
        val encoded = llmJson.encodeToString(ChatMessage.serializer(), parts)
        assertEquals("""{"role":"user","content":[{"type":"text","text":"a"}]}""", encoded)
        assertEquals(parts, llmJson.decodeFromString(ChatMessage.serializer(), encoded))
        // Content given as an object is neither text nor parts, and the serializer falls back to
        // empty text instead of failing.
        assertEquals(MessageContent.Text(""), llmJson.decodeFromString(ChatMessage.serializer(), """{"role":"user","content":{}}""").content)
    }

    @Test
    fun responsesEncodeAsOpenAiObjects() {
        // The last argument is the reasoning text. Passed empty, it must be absent from the
        // encoded message, not present as an empty field.
        val sync = llmJson.parseToJsonElement(
            llmJson.encodeToString(ChatCompletionResponse.serializer(), OpenAiApi.syncResponse("id1", 5, "m", "hello", "")),
        ).jsonObject
        assertEquals("chat.completion", sync["object"]!!.jsonPrimitive.content)
        val message = sync["choices"]!!.let { (it as kotlinx.serialization.json.JsonArray)[0].jsonObject["message"]!!.jsonObject }
        assertEquals("hello", message["content"]!!.jsonPrimitive.content)
        assertFalse("empty reasoning is left out", "reasoning_content" in message)
        assertTrue(OpenAiApi.sseReasoningChunk("id1", 5, "m", "r").contains(""""object":"chat.completion.chunk""""))
        assertEquals(
            """{"error":{"message":"m","type":"t"}}""",
            llmJson.encodeToString(ErrorResponse.serializer(), ErrorResponse(ApiError("m", "t"))),
        )
    }

    @Test
    fun toolBridgeReadsToolsHistoryAndParams() {
        // The second tool has no function object and is skipped, which leaves one tool. History
        // keeps every message in order: index 1 is the user turn, index 2 is the assistant's call
        // with its arguments unescaped to plain JSON, and index 3 is the tool's name and result.
        val root = ToolBridge.root("""{"temperature":0.1,"max_tokens":9,"stop":["s"],
            "tools":[{"type":"function","function":{"name":"get_weather","description":"d","parameters":{"type":"object"}}},{"type":"function"}],
            "messages":[{"role":"system","content":"sys"},{"role":"user","content":[{"type":"text","text":"weather?"}]},
              {"role":"assistant","content":null,"tool_calls":[{"id":"c1","function":{"name":"get_weather","arguments":"{\"city\":\"Oslo\"}"}}]},
              {"role":"tool","name":"get_weather","content":"sunny"}]}""")!!
        assertTrue(ToolBridge.hasTools(root))
        assertFalse(ToolBridge.hasTools(ToolBridge.root("""{"tools":[]}""")))
        val tools = ToolBridge.parseTools(root)
        assertEquals(1, tools.size)
        assertEquals("""{"type":"object"}""", tools[0].parametersJson)
        val history = ToolBridge.parseHistory(root)
        assertEquals("weather?", history[1].text)
        assertEquals(listOf(ToolCallOut("c1", "get_weather", """{"city":"Oslo"}""")), history[2].toolCalls)
        assertEquals("get_weather", history[3].toolName)
        assertEquals("sunny", history[3].toolResult)
        val params = ToolBridge.parseParams(root)
        assertEquals(0.1f, params.temperature)
        assertEquals(9, params.maxTokens)
        assertEquals(listOf("s"), params.stop)
        val out = llmJson.parseToJsonElement(ToolBridge.toolCallsJson("id", 1, "m", history[2].toolCalls)) as JsonObject
        assertTrue(out.toString().contains(""""finish_reason":"tool_calls""""))
    }

    @Test
    fun ollamaRequestsBecomeSystemTextAndImages() {
        // System texts are gathered across the whole list, even after other turns, giving s1 then
        // s2, and user texts join as a and b. Images come from any role in message order, and the
        // empty assistant turn adds nothing.
        val chat = OllamaApi.fromChat(
            OllamaChatRequest(
                messages = listOf(
                    OllamaChatMessage("system", "s1", listOf("i0")), OllamaChatMessage("user", "a", listOf("i1")),
                    OllamaChatMessage("assistant", ""), OllamaChatMessage("system", "s2"), OllamaChatMessage("user", "b"),
                ),
            ),
        )
        assertEquals(OllamaParsed("s1\ns2", "a\nb", listOf("i0", "i1")), chat)
        // With no system message, system is null rather than an empty string.
        assertEquals(null, OllamaApi.fromChat(OllamaChatRequest(messages = listOf(OllamaChatMessage("user", "x")))).system)
        assertEquals(OllamaParsed("sys", "p", emptyList()), OllamaApi.fromGenerate(OllamaGenerateRequest(prompt = "p", system = "sys")))
    }

    @Test
    fun entitlementsClampProOnlySettingsForFreeUsers() {
        // Every Pro-only setting is turned on here. Free clamping sends LAN back to THIS_DEVICE,
        // turns the three flags off and moves EXTENDED down to BALANCED, while POWER_SAVE is left
        // alone. Pro clamping returns the settings unchanged.
        val all = AppSettings(
            accessScope = AccessScope.LAN, autoStartOnBoot = true, profile = PerformanceProfile.EXTENDED,
            cameraApiEnabled = true, keepScreenOn = true,
        )
        val free = Entitlements.clamp(all, isPro = false)
        assertEquals(AccessScope.THIS_DEVICE, free.accessScope)
        assertFalse(free.autoStartOnBoot || free.cameraApiEnabled || free.keepScreenOn)
        assertEquals(PerformanceProfile.BALANCED, free.profile)
        assertEquals(PerformanceProfile.POWER_SAVE, Entitlements.clamp(AppSettings(profile = PerformanceProfile.POWER_SAVE), false).profile)
        assertEquals(all, Entitlements.clamp(all, isPro = true))
        // A free user may load the model id shown, but not an arbitrary other one.
        assertTrue(Entitlements.canUseModel("gemma-4-E2B-it", false))
        assertFalse(Entitlements.canUseModel("other", false))
    }
}
