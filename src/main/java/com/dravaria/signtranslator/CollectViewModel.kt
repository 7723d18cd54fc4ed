/*
 * Collects labelled hand-landmark samples for training, either from live camera frames or from
 * imported videos, and exports the stored dataset as CSV. While recording, onLandmarkResult
 * resamples incoming frames into a buffer guarded by bufferLock, together with the timestamps of
 * the first and last kept frames. stopRecording takes a snapshot of that buffer and saves it as
 * one take with its own session id and frame indexes. A label must be selected before recording or
 * importing, and saving only happens when canContribute allows it.
 */
package com.dravaria.signtranslator

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dravaria.signtranslator.data.AppDatabase
import com.dravaria.signtranslator.data.LabelWithCount
import com.dravaria.signtranslator.data.LandmarkSample
import com.dravaria.signtranslator.data.SignLabel
import com.dravaria.signtranslator.sync.SyncScheduler
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CollectViewModel(app: Application) : AndroidViewModel(app) {

    private val dao = AppDatabase.get(app).signDao()
    private val videoExtractor = VideoLandmarkExtractor(app)
    private val container = app.appContainer

    /**
     * Keeps the upstream flow active for 5 s after the last collector leaves, and reports 0 until
     * the first value arrives.
     */
    val pendingUploads: StateFlow<Int> =
        container.contributions.pendingTakeCount.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    val offline: StateFlow<Boolean> =
        container.offlineMode.enabled.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** In offline mode all local labels are listed, otherwise the regular label list. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val labels: StateFlow<List<LabelWithCount>> = container.offlineMode.enabled
        .flatMapLatest { offline ->
            if (offline) dao.observeAllLocalLabelsWithCounts() else dao.observeLabelsWithCounts()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val totalSamples: StateFlow<Int> = dao.observeTotalSampleCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Null means no label is chosen, and startRecording, stopRecording and importVideos then
     * return without doing anything.
     */
    private val _selectedLabelId = MutableStateFlow<Long?>(null)
    val selectedLabelId: StateFlow<Long?> = _selectedLabelId.asStateFlow()

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    /**
     * Counts the frames accepted into the current take, not the number of takes, and is reset to 0
     * when a new recording starts.
     */
    private val _sessionCount = MutableStateFlow(0)
    val sessionCount: StateFlow<Int> = _sessionCount.asStateFlow()

    private val _overlay = MutableStateFlow<HandFrame?>(null)
    val overlay: StateFlow<HandFrame?> = _overlay.asStateFlow()

    private val _importState = MutableStateFlow(ImportState())
    val importState: StateFlow<ImportState> = _importState.asStateFlow()

    fun selectLabel(id: Long) {
        _selectedLabelId.value = id
    }

    /** Signed-in collectors may contribute; otherwise only offline mode allows it. */
    private suspend fun canContribute(): Boolean {
        // A missing session or user makes this comparison false, so the result then depends only
        // on offline mode.
        if (container.sessionStore.current()?.user?.canCollect == true) return true
        return container.offlineMode.enabled.first()
    }

    fun addLabel(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            // Labels are only inserted directly in offline mode.
            if (!container.offlineMode.enabled.first()) return@launch
            val id = dao.insertLabel(SignLabel(arabicText = trimmed, createdAt = System.currentTimeMillis()))
            // An id of -1 is treated as meaning a label with this text already exists, so it is
            // looked up by text and still gets selected.
            val labelId = if (id != -1L) id else dao.findLabelByText(trimmed)?.id
            if (labelId != null) _selectedLabelId.value = labelId
        }
    }

    /**
     * Persists a finished take if the user may contribute, then triggers an
     * immediate upload attempt.
     */
    private suspend fun saveTake(samples: List<LandmarkSample>) {
        // A take from a user who may not contribute is dropped without any message.
        if (!canContribute()) return
        dao.insertSamples(samples)
        SyncScheduler.uploadNow(getApplication())
    }

    private val buffer = ArrayList<FloatArray>()
    private val bufferLock = Any()
    /**
     * -1 marks that no frame has been kept yet in the current take.
     */
    private var firstSampledMs = -1L
    private var lastSampledMs = -1L

    /** Clears the buffer and starts recording under the selected label. */
    fun startRecording() {
        _selectedLabelId.value ?: return
        synchronized(bufferLock) {
            buffer.clear()
            firstSampledMs = -1L
            lastSampledMs = -1L
        }
        _sessionCount.value = 0
        _isRecording.value = true
    }

    fun stopRecording() {
        if (!_isRecording.value) return
        _isRecording.value = false

        val labelId = _selectedLabelId.value ?: return
        // Taking the snapshot and resetting inside the lock means a frame arriving concurrently
        // goes either entirely into this take or into none. For example, first=1000 and last=1990
        // give a span of 990 ms.
        val (frames, spanMs) = synchronized(bufferLock) {
            val snapshot = buffer.toList()
            val span = if (firstSampledMs >= 0) lastSampledMs - firstSampledMs else 0L
            buffer.clear()
            firstSampledMs = -1L
            lastSampledMs = -1L
            snapshot to span
        }
        // A take with no kept frames is neither saved nor uploaded.
        if (frames.isEmpty()) return

        warnIfUndersampled(frames.size, spanMs)

        val timestamp = System.currentTimeMillis()
        val sessionId = nextSessionId()
        val samples = frames.mapIndexed { i, landmarks ->
            LandmarkSample(
                labelId = labelId,
                landmarks = landmarks,
                capturedAt = timestamp,
                sessionId = sessionId,
                frameIndex = i,
            )
        }
        // Saving runs asynchronously, and the recording state has already been reset before it
        // starts.
        viewModelScope.launch { saveTake(samples) }
    }

    /**
     * Extracts landmark frames from the given videos and saves each one as a
     * take under the selected label, processing the files one at a time.
     */
    fun importVideos(uris: List<Uri>) {
        val labelId = _selectedLabelId.value ?: return
        // A second import is refused while the current one is still marked as running.
        if (uris.isEmpty() || _importState.value.isImporting) return
        // Marked as running before the permission check suspends, so a second request is refused.
        val previous = _importState.value
        _importState.value = ImportState(isImporting = true, totalVideos = uris.size)
        viewModelScope.launch(Dispatchers.Default) {
            if (!canContribute()) {
                _importState.value = previous
                return@launch
            }
            var importedSamples = 0
            uris.forEachIndexed { fileIndex, uri ->
                val base = importedSamples
                val frames = videoExtractor.extract(uri) { count ->
                    _importState.update { it.copy(extractedSamples = base + count) }
                }
                // A video that yields no frames is not saved, but it still counts as a processed
                // file.
                if (frames.isNotEmpty()) {
                    val timestamp = System.currentTimeMillis()
                    val sessionId = nextSessionId()
                    saveTake(frames.mapIndexed { i, landmarks ->
                        LandmarkSample(
                            labelId = labelId,
                            landmarks = landmarks,
                            capturedAt = timestamp,
                            sessionId = sessionId,
                            frameIndex = i,
                        )
                    })
                }
                importedSamples += frames.size
                _importState.update {
                    it.copy(processedVideos = fileIndex + 1, extractedSamples = importedSamples)
                }
            }
            _importState.update { it.copy(isImporting = false) }
        }
    }

    fun clearAllSamples() {
        // Stops recording and deletes every stored sample in the background.
        synchronized(bufferLock) { buffer.clear() }
        _isRecording.value = false
        _sessionCount.value = 0
        viewModelScope.launch { dao.deleteAllSamples() }
    }

    fun onLandmarkResult(frame: HandFrame) {
        _overlay.value = frame
        if (!_isRecording.value) return
        // Frames without packed landmarks still update the overlay but are not recorded.
        val landmarks = packedLandmarks(frame) ?: return
        val timestampMs = frame.result.timestampMs()
        synchronized(bufferLock) {
            // Checked again under the lock: the frame and its count then land in the take that
            // stopRecording snapshots, or in none when the snapshot came first.
            if (!_isRecording.value) return
            // Resample to the target rate: on a slow device the camera runs well
            // below 30Hz, and appending every frame would record fast-forwarded
            // takes (see [SignClassifier.shouldSample]).
            if (!SignClassifier.shouldSample(timestampMs, lastSampledMs, SignClassifier.CAPTURE_INTERVAL_MS)) return
            // The first kept frame fixes the start of the span that warnIfUndersampled later
            // measures.
            if (firstSampledMs < 0) firstSampledMs = timestampMs
            lastSampledMs = timestampMs
            buffer.add(landmarks)
            _sessionCount.value = _sessionCount.value + 1
        }
    }

    /**
     * Ids increase strictly and are never earlier than the wall clock. If prev=1000 and now=1000,
     * the new id is 1001, so two takes saved in the same millisecond never share an id.
     */
    private fun nextSessionId(): Long =
        lastSessionId.updateAndGet { prev -> maxOf(prev + 1, System.currentTimeMillis()) }

    /**
     * Logs a warning when a take was sampled noticeably slower than the 33 ms
     * target, so it will replay slower than it was performed.
     */
    private fun warnIfUndersampled(frames: Int, spanMs: Long) {
        // An interval needs at least two frames and a positive span.
        if (frames < 2 || spanMs <= 0) return
        // For example, 11 frames over 990 ms give 99 ms per frame, which is above the 49.5 ms
        // threshold, so a warning of about 10 fps is logged.
        val observedIntervalMs = spanMs.toDouble() / (frames - 1)
        if (observedIntervalMs > SignClassifier.CAPTURE_INTERVAL_MS * 1.5) {
            val fps = 1000 / observedIntervalMs
            Log.w(
                TAG,
                "Take sampled at ${"%.0f".format(observedIntervalMs)} ms/frame " +
                    "(${"%.0f".format(fps)} fps), target 33 ms. " +
                    "This device can't keep up, so the take will look slower than it was. " +
                    "Close other apps, or collect the whole dataset on one device.",
            )
        }
    }

    /**
     * Streams the full dataset as CSV (label, sequence, frame, then the widened
     * feature columns) and returns the number of rows written.
     */
    suspend fun exportTo(outputStream: OutputStream): Int = withContext(Dispatchers.IO) {
        // All rows are loaded before writing begins, and the work runs on the IO dispatcher.
        val rows = dao.getExportRows()
        outputStream.writer(Charsets.UTF_8).buffered().use { writer ->
            writer.appendLine(CSV_HEADER)
            for (row in rows) {
                // Quotes inside the label are doubled following the usual CSV rule, so a"b is
                // written as "a""b".
                writer.append('"').append(row.arabicText.replace("\"", "\"\"")).append('"')
                    .append(',')
                writer.append(row.sessionId.toString()).append(',')
                writer.append(row.frameIndex.toString()).append(',')
                // Each row must produce one value per feature column in CSV_HEADER, which has 135
                // columns after label, sequence and frame.
                writer.appendLine(SignClassifier.widen(row.landmarks).joinToString(","))
            }
        }
        // The returned count is data rows, one per frame rather than one per take, and does not
        // include the header.
        rows.size
    }

    private fun packedLandmarks(frame: HandFrame): FloatArray? =
        packLandmarks(frame.result, frame.body)

    companion object {
        private const val TAG = "CollectViewModel"
        // Kept in the companion object so that ids stay increasing across all instances of this
        // view model in the process.
        private val lastSessionId = AtomicLong(0)
        // Lays out 3 leading columns, then 21 points with x, y and z for each of the l and r sides
        // (126 columns), then 9 body columns.
        private val CSV_HEADER = buildString {
            append("label,sequence,frame")
            for (side in listOf("l", "r")) {
                for (i in 0 until SignClassifier.LANDMARKS) {
                    // For side l and i=0 this appends ",lx0,ly0,lz0".
                    append(",$side") .append("x$i").append(",$side").append("y$i")
                        .append(",$side").append("z$i")
                }
            }
            // Body block: presence flags, nose, shoulder pairs, body presence.
            append(",lpresent,rpresent,nosex,nosey,lshx,lshy,rshx,rshy,bpresent")
        }
    }
}
