/*
 * Stand-in camera device for the host (Robolectric), never part of the app: only the start and
 * the tests compile this folder and name these shadows in their @Config. Robolectric opens a
 * camera and configures a session but delivers no frame; here a capture request aimed at an
 * ImageReader's surface gives that reader one JPEG: a plain picture at the reader's size, one
 * solid colour per lens (back red, front blue).
 */
package pl.valnevo.gemmaserver.standin

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.view.Surface
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * An opened camera that remembers which way its lens faces. Robolectric's own shadow skips the
 * device's constructor, which leaves the camera id and the close state unset; this one runs it.
 */
@Implements(CameraDeviceImpl::class)
class StandInCameraDevice : ShadowCameraDeviceImpl() {
    @RealObject private lateinit var device: CameraDeviceImpl
    var facing: Int? = null

    @Implementation
    override fun __constructor__(
        cameraId: String, callback: CameraDevice.StateCallback, executor: Executor, characteristics: CameraCharacteristics,
        manager: CameraManager, appTargetSdk: Int, context: Context, setup: CameraDevice.CameraDeviceSetup?,
    ) {
        Shadow.invokeConstructor(
            CameraDeviceImpl::class.java, device,
            ClassParameter.from(String::class.java, cameraId), ClassParameter.from(CameraDevice.StateCallback::class.java, callback),
            ClassParameter.from(Executor::class.java, executor), ClassParameter.from(CameraCharacteristics::class.java, characteristics),
            ClassParameter.from(CameraManager::class.java, manager), ClassParameter.from(Int::class.javaPrimitiveType, appTargetSdk),
            ClassParameter.from(Context::class.java, context), ClassParameter.from(CameraDevice.CameraDeviceSetup::class.java, setup),
        )
        facing = characteristics.get(CameraCharacteristics.LENS_FACING)
    }
}

/** A session whose capture fills each ImageReader target with one frame of its lens's colour. */
@Implements(CameraCaptureSessionImpl::class)
class StandInCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSessionImpl

    @Implementation
    override fun capture(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val facing = Shadow.extract<StandInCameraDevice>(session.device).facing
        val rgb = if (facing == CameraCharacteristics.LENS_FACING_FRONT) 0x1565C0 else 0xC62828
        request.targets.forEach { StandInImageReader.deliver(it, rgb) }
        return 1
    }
}

/** An ImageReader that hands out the JPEG frame a capture left for it. */
@Implements(ImageReader::class)
class StandInImageReader : ShadowImageReader() {
    @RealObject private lateinit var reader: ImageReader
    @Volatile private var frame: ByteArray? = null

    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { readers[it] = this }

    @Implementation
    protected fun acquireLatestImage(): Image? = frame?.let { bytes ->
        frame = null
        JpegImage(reader.width, reader.height, bytes)
    }

    private class JpegImage(private val w: Int, private val h: Int, bytes: ByteArray) : Image() {
        private val plane = object : Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }

        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(plane)
        override fun close() {}
    }

    companion object {
        private val readers = Collections.synchronizedMap(WeakHashMap<Surface, StandInImageReader>())

        /** Encodes a [rgb] picture at the reader's size and posts it to the reader behind [surface]. */
        fun deliver(surface: Surface, rgb: Int) {
            val target = readers[surface] ?: return
            val width = target.reader.width
            val height = target.reader.height
            val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            picture.createGraphics().run {
                color = Color(rgb)
                fillRect(0, 0, width, height)
                dispose()
            }
            target.frame = ByteArrayOutputStream().also { ImageIO.write(picture, "jpg", it) }.toByteArray()
            // Robolectric's reader surface calls the reader's listener when a canvas is posted.
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
    }
}
