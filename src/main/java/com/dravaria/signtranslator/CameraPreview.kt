/*
 * The camera feed: a CameraX Preview shown in a PreviewView and an ImageAnalysis whose frames go
 * to a HandLandmarkerHelper, which reports each frame's landmarks through onFrameData. The camera
 * is bound to the composition's lifecycle and rebound when the lens changes.
 */
package com.dravaria.signtranslator

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

/**
 * Callers may pass new lambdas on every recomposition. The helper is created once and reaches the
 * callbacks through rememberUpdatedState, so new lambdas recreate neither the helper nor the
 * camera binding.
 */
@Composable
fun CameraPreview(
    isFrontCamera: Boolean,
    modifier: Modifier = Modifier,
    onFrameData: (HandFrame) -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnFrameData by rememberUpdatedState(onFrameData)
    val currentOnError by rememberUpdatedState(onError)
    val previewView = remember { PreviewView(context) }
    // With a single thread, initialize, every detectLiveStream and close run one at a time, in the
    // order they were queued.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val helper = remember {
        HandLandmarkerHelper(context, { currentOnFrameData(it) }, { currentOnError(it) })
    }

    // The landmarkers load off the main thread, on the executor that later runs the analysis.
    DisposableEffect(helper) {
        // This task is queued before the camera is bound, so it runs before any frame analysis on
        // this executor.
        analysisExecutor.execute { helper.initialize() }
        onDispose {
            // close is queued before shutdown. shutdown still runs tasks already queued, so close
            // runs after any frames that are still waiting.
            analysisExecutor.execute { helper.close() }
            analysisExecutor.shutdown()
        }
    }

    // Keyed on the lens and the lifecycle owner. A change disposes the old effect, which unbinds
    // the camera, and then binds again with the new lens.
    DisposableEffect(isFrontCamera, lifecycleOwner) {
        val future = ProcessCameraProvider.getInstance(context)
        var provider: ProcessCameraProvider? = null
        // The listener runs on the main executor once the provider future has completed.
        future.addListener({
            try {
                // The provider is kept so that onDispose can unbind it.
                val cameraProvider = future.get().also { provider = it }
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so analysis stays on
                // the newest frame instead of building a queue. Frames arrive as RGBA_8888.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                // isFrontCamera is captured by this binding. A lens change rebuilds the binding,
                // so the helper always gets the flag for the lens in use.
                analysis.setAnalyzer(analysisExecutor) { image -> helper.detectLiveStream(image, isFrontCamera) }
                val selector = if (isFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                // unbindAll releases any earlier binding before the new use cases are bound.
                // bindToLifecycle then starts and stops the camera with lifecycleOwner.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
            } catch (e: Exception) {
                // An exception from get() or from binding is reported here. The string resource is
                // used when the exception has no message.
                currentOnError(e.message ?: context.getString(R.string.camera_start_failed))
            }
        }, ContextCompat.getMainExecutor(context))
        onDispose { provider?.unbindAll() }
    }

    // The factory returns the remembered PreviewView, the same view whose surfaceProvider the
    // Preview use case was given.
    AndroidView(factory = { previewView }, modifier = modifier)
}
