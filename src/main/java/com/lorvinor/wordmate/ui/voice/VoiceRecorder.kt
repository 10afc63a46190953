/*
 * Captures one microphone take into a cache-directory AAC file and publishes its progress as
 * Compose state. start discards any previous take, configures and starts MediaRecorder, then
 * launches a ticker on the main scope that updates elapsed. stop runs when called directly or when
 * the maximum duration is reached; it finalizes the file, reads its length and keeps the clip only
 * if it is long enough. discard tears everything down and deletes the current file, while denied
 * just marks that microphone access was refused.
 */
package com.lorvinor.wordmate.ui.voice

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorvinor.wordmate.domain.VoiceLimits
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/// Records a single voice attempt to a private temp file.
class VoiceRecorder(private val context: Context) {

    /**
     * Recorded holds the kept clip; Denied is set only by denied() and lasts until the next start
     * or discard.
     */
    sealed interface State {
        data object Idle : State
        data object Recording : State
        data object Denied : State
        data class Recorded(val recording: com.lorvinor.wordmate.ui.voice.Recording) : State
    }

    var state: State by mutableStateOf(State.Idle)
        private set
    var elapsed by mutableIntStateOf(0)
        private set

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private val scope = MainScope()
    private var ticker: Job? = null

    val recording: Recording? get() = (state as? State.Recorded)?.recording

    fun start() {
        discard()
        val f = File(context.cacheDir, "voice-${UUID.randomUUID()}.m4a")
        @Suppress("DEPRECATION")
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioChannels(1)
            mr.setAudioSamplingRate(22050)
            mr.setAudioEncodingBitRate(32000)
            mr.setMaxDuration(VoiceLimits.MAX_MS)
            mr.setOutputFile(f.absolutePath)
            // The max-duration callback launches stop on the main scope, so it changes state there
            // like the other methods.
            mr.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) scope.launch { stop() }
            }
            mr.prepare()
            mr.start()
        } catch (t: Exception) {
            mr.release()
            f.delete()
            state = State.Idle
            return
        }
        recorder = mr
        file = f
        state = State.Recording
        elapsed = 0
        val started = System.currentTimeMillis()
        ticker = scope.launch {
            while (isActive) {
                delay(200)
                // This counts whole seconds since start: for example, 2,750 ms gives 2.
                elapsed = ((System.currentTimeMillis() - started) / 1000).toInt()
            }
        }
    }

    fun stop() {
        val mr = recorder ?: return
        ticker?.cancel()
        recorder = null
        val finished = file
        // If stop throws, ok is false, the duration counts as 0 and the file is deleted below.
        val ok = runCatching { mr.stop() }.isSuccess
        mr.release()
        val durationMs = if (finished != null && ok) durationOf(finished) else 0
        // Clips shorter than MIN_MS are dropped, and reported durations above MAX_MS are capped to
        // it.
        if (finished != null && durationMs >= VoiceLimits.MIN_MS) {
            state = State.Recorded(Recording(finished, durationMs.coerceAtMost(VoiceLimits.MAX_MS)))
        } else {
            finished?.delete()
            state = State.Idle
        }
    }

    fun discard() {
        ticker?.cancel()
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        (state as? State.Recorded)?.recording?.file?.delete()
        // While recording, the file is unfinished and is removed. In other states stop has already
        // kept it or deleted it.
        if (state is State.Recording) file?.delete()
        file = null
        state = State.Idle
        elapsed = 0
    }

    fun denied() { state = State.Denied }

    private fun durationOf(f: File): Int {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(f.absolutePath)
            // The duration metadata is milliseconds as text; if it is missing, 0 is returned.
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt() ?: 0
        } catch (e: Exception) {
            0
        } finally {
            mmr.release()
        }
    }
}
