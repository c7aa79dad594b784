/*
 * On boot completion, loads the saved settings, clamps them to the current trial or pro
 * entitlement, and starts the LLM foreground service if auto-start is on and the selected model
 * file exists. The settings reads run inside runBlocking, so the values are ready before onReceive
 * continues.
 */
package pl.valnevo.gemmaserver.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.io.File

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

import pl.valnevo.gemmaserver.billing.Entitlements
import pl.valnevo.gemmaserver.billing.TrialPolicy
import pl.valnevo.gemmaserver.billing.TrialStore
import pl.valnevo.gemmaserver.service.LlmForegroundService
import pl.valnevo.gemmaserver.settings.SettingsStore

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val settings = runBlocking {
            val store = SettingsStore(context)
            // A boot launch is still subject to the trial/gate clamp.
            val anyPro = store.isPro.first() || store.devPro.first()
            val trial = TrialStore(context).read()
            // The trial is evaluated at the current wall-clock time, and its pro result decides
            // what the clamp allows.
            val tEval = TrialPolicy.evaluate(
                System.currentTimeMillis(), trial, anyPro, false
            )
            val entitlements = Entitlements.clamp(
                store.settings.first(), tEval.pro
            )
            entitlements
        }
        if (!settings.autoStartOnBoot) return

        val modelId = settings.selectedModelId ?: return
        // The model path is expected to be external files dir/models/<id>.litertlm, so id "gemma"
        // gives models/gemma.litertlm.
        val modelFile = File(
            File(context.getExternalFilesDir(null), "models"),
            "$modelId.litertlm",
        )
        if (!modelFile.exists()) return

        val serviceIntent = Intent(context, LlmForegroundService::class.java).apply {
            putExtra("model_path", modelFile.absolutePath)
            putExtra("model_id", modelId)
            putExtra("backend", settings.backend.name)
            putExtra("port", settings.port)
            putExtra(
                "api_key",
                if (settings.requireToken) settings.apiKey else "",
            )
            putExtra("camera_api", settings.cameraApiEnabled)
        }
        context.startForegroundService(serviceIntent)
    }
}
