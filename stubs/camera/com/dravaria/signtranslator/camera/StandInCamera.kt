/*
 * Stand-in for the camera device (the host has none): a CameraX camera, installed through CameraX's
 * own configuration (ProcessCameraProvider.configureInstance) before the app asks for it, with a
 * back and a front lens. ImageAnalysis reads its frames from FrameReader, which the camera's
 * default use-case configuration hands in: the frames are decoded from image files and delivered
 * through CameraX to the analyzer that the app's CameraPreview sets. The app's code does not know
 * about it.
 */
package com.dravaria.signtranslator.camera

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.Image
import android.util.Pair
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.CameraXConfig
import androidx.camera.core.DynamicRange
import androidx.camera.core.ExposureState
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.concurrent.CameraCoordinator
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.ForwardingCameraControl
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.internal.ImmutableZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

object StandInCamera {
    /** Installs the camera; its frames are [files] in turn, one every [frameIntervalMs]. */
    fun install(files: List<File>, frameIntervalMs: Long = 100) {
        val frames = files.map { decode(it) }
        val size = Size(frames.first().width, frames.first().height)
        val config = CameraXConfig.Builder()
            .setCameraFactoryProvider { _, _, _, _ -> Factory(size) }
            .setDeviceSurfaceManagerProvider { _, _, _ -> SurfaceManager(size) }
            .setUseCaseConfigFactoryProvider { _ ->
                UseCaseConfigFactory { type, _ ->
                    MutableOptionsBundle.create().apply {
                        insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, SessionConfig.OptionUnpacker { _, _, _ -> })
                        insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, CaptureConfig.OptionUnpacker { _, _ -> })
                        if (type == UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS) {
                            // Every argument of the provider is ignored, including size, format
                            // and queue depth. CameraX's default makes an image reader of the
                            // requested size and format, but this one always serves the decoded
                            // frames at their own size as YUV_420_888.
                            val reader = ImageReaderProxyProvider { _, _, _, _, _ -> FrameReader(frames, frameIntervalMs) }
                            insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, reader)
                        }
                    }
                }
            }
            .build()
        ProcessCameraProvider.configureInstance(config)
    }

    /** An RGB frame as the image file holds it. */
    class Frame(val width: Int, val height: Int, val argb: IntArray)

    private fun decode(file: File): Frame {
        val image = ImageIO.read(file) ?: error("Not an image: $file")
        return Frame(image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width))
    }

    private class Factory(size: Size) : CameraFactory {
        private val cameras = mapOf(
            "0" to Camera("0", CameraSelector.LENS_FACING_BACK, size),
            "1" to Camera("1", CameraSelector.LENS_FACING_FRONT, size),
        )
        private val coordinator = Coordinator()

        override fun getCamera(cameraId: String): CameraInternal = cameras.getValue(cameraId)
        override fun getAvailableCameraIds(): Set<String> = cameras.keys
        override fun getCameraCoordinator(): CameraCoordinator = coordinator
        override fun getCameraManager(): Any? = null
    }

    private class Coordinator : CameraCoordinator {
        private var mode = CameraCoordinator.CAMERA_OPERATING_MODE_UNSPECIFIED
        private var active: List<CameraInfo> = emptyList()
        override fun getConcurrentCameraSelectors(): List<List<CameraSelector>> = emptyList()
        override fun getActiveConcurrentCameraInfos(): List<CameraInfo> = active
        override fun setActiveConcurrentCameraInfos(cameraInfos: List<CameraInfo>) { active = cameraInfos }
        override fun getPairedConcurrentCameraId(cameraId: String): String? = null
        override fun getCameraOperatingMode(): Int = mode
        override fun setCameraOperatingMode(cameraOperatingMode: Int) { mode = cameraOperatingMode }
        override fun addListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun removeListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun shutdown() {}
    }

    private class Camera(id: String, lensFacing: Int, size: Size) : CameraInternal {
        /** The sensor is as large as the frames. */
        private val control = object : ForwardingCameraControl(CameraControlInternal.DEFAULT_EMPTY_INSTANCE) {
            override fun getSensorRect() = Rect(0, 0, size.width, size.height)
        }
        private val state = LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.CLOSED) }
        private val info = Info(id, lensFacing)

        override fun open() = state.postValue(CameraInternal.State.OPEN)
        override fun close() = state.postValue(CameraInternal.State.CLOSED)
        /**
         * Release completes at once and attaching use cases does nothing, unlike CameraX's camera,
         * which builds a capture session from them. Frames reach ImageAnalysis only through
         * FrameReader.
         */
        override fun release() = Futures.immediateFuture<Void>(null)
        override fun getCameraState() = state
        override fun attachUseCases(useCases: Collection<UseCase>) {}
        override fun detachUseCases(useCases: Collection<UseCase>) {}
        override fun onUseCaseActive(useCase: UseCase) {}
        override fun onUseCaseInactive(useCase: UseCase) {}
        override fun onUseCaseUpdated(useCase: UseCase) {}
        override fun onUseCaseReset(useCase: UseCase) {}
        override fun getCameraControlInternal(): CameraControlInternal = control
        override fun getCameraInfoInternal(): CameraInfoInternal = info
    }

    private class Info(private val id: String, private val lensFacing: Int) : CameraInfoInternal {
        override fun getCameraId() = id
        override fun getLensFacing() = lensFacing
        override fun getCameraCharacteristics(): Any = this
        override fun getPhysicalCameraCharacteristics(physicalCameraId: String): Any? = null
        override fun addSessionCaptureCallback(executor: Executor, callback: CameraCaptureCallback) {}
        override fun removeSessionCaptureCallback(callback: CameraCaptureCallback) {}
        override fun getCameraQuirks() = Quirks(emptyList())
        override fun getEncoderProfilesProvider(): EncoderProfilesProvider = EncoderProfilesProvider.EMPTY
        override fun getTimebase() = Timebase.UPTIME
        override fun getSupportedOutputFormats() = setOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE)
        override fun getSupportedResolutions(format: Int): List<Size> = emptyList()
        override fun getSupportedHighResolutions(format: Int): List<Size> = emptyList()
        override fun getSupportedDynamicRanges() = setOf(DynamicRange.SDR)
        override fun isPreviewStabilizationSupported() = false
        override fun isVideoStabilizationSupported() = false
        /**
         * Always 0, unlike a real sensor, so frames reach the analyzer unrotated.
         */
        override fun getSensorRotationDegrees() = 0
        override fun getSensorRotationDegrees(relativeRotation: Int) = 0
        override fun hasFlashUnit() = false
        override fun getTorchState(): LiveData<Int> = MutableLiveData(0)
        override fun getZoomState() = MutableLiveData(ImmutableZoomState.create(1f, 1f, 1f, 0f))
        override fun getExposureState(): ExposureState = object : ExposureState {
            override fun getExposureCompensationIndex() = 0
            override fun getExposureCompensationRange() = android.util.Range(0, 0)
            override fun getExposureCompensationStep() = android.util.Rational(0, 1)
            override fun isExposureCompensationSupported() = false
        }
        override fun getCameraState(): LiveData<CameraState> = MutableLiveData(CameraState.create(CameraState.Type.OPEN))
        override fun getImplementationType() = "stand-in"
    }

    /** Every stream gets the frames' size. */
    private class SurfaceManager(private val size: Size) : CameraDeviceSurfaceManager {
        override fun transformSurfaceConfig(cameraMode: Int, cameraId: String, imageFormat: Int, size: Size) =
            SurfaceConfig.create(SurfaceConfig.ConfigType.YUV, SurfaceConfig.ConfigSize.PREVIEW)

        override fun getSuggestedStreamSpecs(
            cameraMode: Int,
            cameraId: String,
            existingSurfaces: List<androidx.camera.core.impl.AttachedSurfaceInfo>,
            newUseCaseConfigsSupportedSizeMap: Map<UseCaseConfig<*>, List<Size>>,
            isPreviewStabilizationOn: Boolean,
            hasVideoCapture: Boolean,
        ) = Pair(
            newUseCaseConfigsSupportedSizeMap.keys.associateWith { androidx.camera.core.impl.StreamSpec.builder(size).build() },
            existingSurfaces.associateWith { androidx.camera.core.impl.StreamSpec.builder(it.size).build() },
        )
    }

    /** ImageAnalysis's reader: posts the next frame, as YUV_420_888 like a camera's, at each interval. */
    private class FrameReader(private val frames: List<Frame>, private val intervalMs: Long) : ImageReaderProxy {
        private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        private val surface = Surface(SurfaceTexture(false))
        @Volatile private var latest: ImageProxy? = null
        private var next = 0

        override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {
            timer.scheduleWithFixedDelay({
                // A frame nobody acquired is closed when the next one comes, so at most one waits.
                // Android's ImageReader instead queues up to its maxImages.
                latest?.close()
                latest = yuvImage(frames[next++ % frames.size])
                executor.execute { listener.onImageAvailable(this) }
            }, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
        }

        override fun acquireLatestImage(): ImageProxy? = latest.also { latest = null }
        /**
         * Returns the newest frame, as acquireLatestImage does. Android's ImageReader returns the
         * oldest queued image here.
         */
        override fun acquireNextImage(): ImageProxy? = acquireLatestImage()
        override fun clearOnImageAvailableListener() = timer.shutdownNow().let { }
        override fun close() = clearOnImageAvailableListener()
        override fun getHeight() = frames.first().height
        override fun getWidth() = frames.first().width
        override fun getImageFormat() = ImageFormat.YUV_420_888
        /**
         * Fixed at 4, whatever depth was asked for.
         */
        override fun getMaxImages() = 4
        override fun getSurface() = surface
    }

    /** BT.601 full-range YUV 4:2:0 planes of a frame. */
    private fun yuvImage(frame: Frame): ImageProxy {
        val w = frame.width
        val h = frame.height
        val cw = (w + 1) / 2
        val ch = (h + 1) / 2
        val y = ByteArray(w * h)
        val u = ByteArray(cw * ch)
        val v = ByteArray(cw * ch)
        for (row in 0 until h) for (col in 0 until w) {
            val p = frame.argb[row * w + col]
            val r = p shr 16 and 0xff
            val g = p shr 8 and 0xff
            val b = p and 0xff
            y[row * w + col] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
            if (row % 2 == 0 && col % 2 == 0) {
                u[row / 2 * cw + col / 2] = (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
                v[row / 2 * cw + col / 2] = (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255).toByte()
            }
        }
        return FrameImage(ImageFormat.YUV_420_888, w, h, listOf(Plane(y, w), Plane(u, cw), Plane(v, cw)))
    }

    class Plane(bytes: ByteArray, private val rowStride: Int, private val pixelStride: Int = 1) : ImageProxy.PlaneProxy {
        private val buffer = ByteBuffer.wrap(bytes)
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer
    }

    /** A frame in memory, YUV from the reader or RGBA once converted; closing runs [onClose]. */
    class FrameImage(
        private val format: Int,
        private val width: Int,
        private val height: Int,
        planes: List<Plane>,
        private val onClose: () -> Unit = {},
    ) : ImageProxy {
        private val planes = planes.toTypedArray<ImageProxy.PlaneProxy>()
        private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 0, Matrix())
        private var crop = Rect(0, 0, width, height)
        override fun close() = onClose()
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, width, height) }
        override fun getFormat() = format
        override fun getHeight() = height
        override fun getWidth() = width
        override fun getPlanes() = planes
        override fun getImageInfo() = info
        // Always null, where CameraX's frames from a real camera wrap an android.media.Image.
        override fun getImage(): Image? = null
    }
}
