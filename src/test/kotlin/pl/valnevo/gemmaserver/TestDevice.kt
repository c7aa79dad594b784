package pl.valnevo.gemmaserver

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.BatteryManager
import android.os.Looper
import androidx.datastore.preferences.core.edit
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import pl.valnevo.gemmaserver.service.LlmForegroundService
import pl.valnevo.gemmaserver.settings.dataStore

/** The host's part under Robolectric: device state, the stand-in model, waiting, plain HTTP. */
object TestDevice {
    /** The sticky battery broadcast that DeviceHealth reads. */
    fun battery(context: Context, pct: Int = 80, tenthsC: Int = 300) {
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, pct).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC),
        )
    }

    /** The active network gets 0.0.0.0, an address that stays on this machine. */
    fun network(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val props = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("0.0.0.0"), 0)) }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, props)
    }

    /**
     * A back lens "0" and a front lens "1" and the CAMERA permission; with the shadows in
     * stubs/camera named in @Config, a capture gives one JPEG.
     */
    fun cameras(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val lens = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(lens).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(manager).addCamera(id, lens)
        }
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
    }

    /** The DataStore outlives a Robolectric test: start each one from the defaults. */
    fun clearSettings(context: Context) {
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    /** The service's shared state outlives the services of earlier tests: start from none. */
    fun clearServiceState() {
        LlmForegroundService.stopReason.value = null
        LlmForegroundService.activeMetrics.value = null
        LlmForegroundService.activeHealth.value = null
        LlmForegroundService.activeLogs.value = emptyList()
    }

    /** Copies the stand-in model from stubs/ into the app's models folder. */
    fun installModel(context: Context): File {
        val dir = File(context.getExternalFilesDir(null), "models").apply { mkdirs() }
        return File("stubs/model/gemma-4-E2B-it.litertlm").copyTo(File(dir, "gemma-4-E2B-it.litertlm"), overwrite = true)
    }

    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The body of a GET, or null when nothing answers. */
    fun get(port: Int, path: String): String? = runCatching {
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:$port$path").build()).execute().use { it.body!!.string() }
    }.getOrNull()

    /** The body of a JSON POST. */
    fun post(port: Int, path: String, json: String): String {
        val request = Request.Builder().url("http://127.0.0.1:$port$path").post(json.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }
}
