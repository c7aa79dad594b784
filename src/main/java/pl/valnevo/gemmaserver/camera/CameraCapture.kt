package pl.valnevo.gemmaserver.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** One JPEG still from a lens through Camera2: open the camera, capture once, close it. */
object CameraCapture {
    private const val TIMEOUT_MS = 10_000L

    /** The JPEG bytes, or null without the permission, without such a lens, or on a failure. */
    @SuppressLint("MissingPermission")
    suspend fun capture(context: Context, lens: CameraLens): ByteArray? {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return null
        val manager = context.getSystemService(CameraManager::class.java) ?: return null
        val facing = if (lens == CameraLens.FRONT) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        val id = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
        } ?: return null
        val size = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.JPEG)?.maxByOrNull { it.width * it.height }
        val thread = HandlerThread("camera-capture").apply { start() }
        val handler = Handler(thread.looper)
        val reader = ImageReader.newInstance(size?.width ?: 1280, size?.height ?: 720, ImageFormat.JPEG, 1)
        var device: CameraDevice? = null
        return try {
            withTimeoutOrNull(TIMEOUT_MS) {
                suspendCancellableCoroutine { cont ->
                    reader.setOnImageAvailableListener({ r ->
                        r.acquireLatestImage()?.use { image ->
                            val buffer = image.planes[0].buffer
                            if (cont.isActive) cont.resume(ByteArray(buffer.remaining()).also { buffer.get(it) })
                        }
                    }, handler)
                    manager.openCamera(id, object : CameraDevice.StateCallback() {
                        override fun onOpened(camera: CameraDevice) {
                            device = camera
                            shoot(camera, reader, handler) { if (cont.isActive) cont.resume(null) }
                        }

                        override fun onDisconnected(camera: CameraDevice) {
                            camera.close()
                            if (cont.isActive) cont.resume(null)
                        }

                        override fun onError(camera: CameraDevice, error: Int) {
                            camera.close()
                            if (cont.isActive) cont.resume(null)
                        }
                    }, handler)
                }
            }
        } finally {
            device?.close()
            reader.close()
            thread.quitSafely()
        }
    }

    @Suppress("DEPRECATION")
    private fun shoot(camera: CameraDevice, reader: ImageReader, handler: Handler, onFailed: () -> Unit) {
        camera.createCaptureSession(listOf(reader.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                    .apply { addTarget(reader.surface) }.build()
                session.capture(request, null, handler)
            }

            override fun onConfigureFailed(session: CameraCaptureSession) = onFailed()
        }, handler)
    }
}
