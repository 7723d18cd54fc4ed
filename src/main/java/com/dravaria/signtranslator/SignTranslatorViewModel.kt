/*
 * Turns per-frame hand landmark results into a steady spoken translation. Each frame updates the
 * overlay, is packed into a vector, classified, filtered by confidence and put to a majority vote
 * over a sliding window before the UI state changes and text-to-speech speaks a new winner. When
 * the model store's version changes, a new classifier is built and swapped in. classifierLock
 * guards both the classifier and the prediction buffer between the frame path and that swap.
 */
package com.dravaria.signtranslator

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

class SignTranslatorViewModel(app: Application) : AndroidViewModel(app) {

    private val modelStore =
        app.appContainer.modelStore

    private val _overlay = MutableStateFlow<HandFrame?>(null)
    val overlay: StateFlow<HandFrame?> = _overlay.asStateFlow()

    private val _uiState = MutableStateFlow(TranslationUiState())
    val uiState: StateFlow<TranslationUiState> = _uiState.asStateFlow()

    // Guarded by classifierLock so capture-thread reads and update
    // hot-swaps never race on close().
    private val classifierLock = Any()
    private var signClassifier = SignClassifier(app, modelStore.currentDir())

    val isModelReady: Boolean
        get() = synchronized(classifierLock) { signClassifier.isReady }

    /**
     * The init callback sets Arabic only on success; tts becomes null after onCleared, so every
     * later speak call does nothing.
     */
    private var tts: TextToSpeech? = TextToSpeech(app) { status ->
        if (status == TextToSpeech.SUCCESS) tts?.setLanguage(Locale("ar"))
    }

    private val predictionBuffer = ArrayDeque<SignPrediction>()
    /**
     * Sequence models vote over a shorter window than frame-by-frame models.
     */
    private val voteWindow: Int
        get() = if (signClassifier.isSequenceModel) 5 else 15
    /**
     * Counts consecutive frames with no hands, and resets to zero on any frame that has hands.
     */
    private var missedFrames = 0

    private companion object {
        const val MAX_MISSED_FRAMES = 8
    }

    private var lastSpokenText: String? = null

    init {
        // drop(1) skips the first emission, because the field initializer has already built a
        // classifier from currentDir.
        modelStore.version
            .drop(1)
            .onEach {
                // The new classifier is loaded off the lock on Dispatchers.Default, so frames keep
                // using the old one while it loads.
                val classifier = withContext(Dispatchers.Default) {
                    SignClassifier(getApplication(), modelStore.currentDir())
                }
                // The swap and buffer clear happen under the lock, so old-model predictions never
                // vote alongside new-model ones.
                val old = synchronized(classifierLock) {
                    signClassifier.also {
                        signClassifier = classifier
                        predictionBuffer.clear()
                    }
                }
                // Closed outside the lock; after the swap, onLandmarkResult can no longer reach
                // the old instance.
                old.close()
            }
            .launchIn(viewModelScope)
    }

    fun onLandmarkResult(frame: HandFrame) {
        _overlay.value = frame

        synchronized(classifierLock) {
            val result = frame.result
            if (result.landmarks().isEmpty()) {
                // The reset fires only when the count equals 8 exactly, so a long gap of 20 empty
                // frames resets once, not 13 times.
                if (++missedFrames == MAX_MISSED_FRAMES) {
                    signClassifier.reset()
                    predictionBuffer.clear()
                }
                return
            }
            missedFrames = 0
            if (!signClassifier.isReady) return

            val vector = packLandmarks(result, frame.body) ?: return
            val prediction = signClassifier.classify(vector, result.timestampMs()) ?: return

            // Low-confidence predictions are dropped before they enter the vote.
            if (prediction.confidence < SignClassifier.CONFIDENCE_THRESHOLD) return

            predictionBuffer.addLast(prediction)
            while (predictionBuffer.size > voteWindow) predictionBuffer.removeFirst()

            // Predictions are grouped by text, and the largest group wins; ties go to the first
            // group.
            val winner = predictionBuffer.groupBy { it.arabicText }
                .maxByOrNull { it.value.size } ?: return

            // A strict majority of the window is needed: at least 8 of 15, or 3 of 5. Early on,
            // with a 1-entry buffer, 1 <= 7 returns, so nothing shows until enough predictions
            // agree.
            if (winner.value.size <= voteWindow / 2) return

            // The shown percentage averages only the winning group, e.g. 0.7 and 0.9 give "80%".
            val avgConfidence = winner.value.map { it.confidence }.average()
            _uiState.value = TranslationUiState(
                text = winner.key,
                confidencePct = String.format("%.0f%%", avgConfidence * 100)
            )

            // Speech is triggered only when the winner changes; speakCurrent lets the user repeat
            // it.
            if (winner.key != lastSpokenText) {
                lastSpokenText = winner.key
                speak(winner.key)
            }
        }
    }

    fun speakCurrent() {
        // A null or blank text means nothing to speak.
        val text = _uiState.value.text?.takeIf { it.isNotBlank() } ?: return
        speak(text)
    }

    private fun speak(text: String) {
        // QUEUE_FLUSH cuts off any speech still playing.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "sign_translation")
    }

    override fun onCleared() {
        super.onCleared()
        synchronized(classifierLock) { signClassifier.close() }
        tts?.shutdown()
        tts = null
    }
}
