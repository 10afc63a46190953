package com.lorvinor.wordmate.ui.voice

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App-wide mutual-exclusion playback of voice clips. At most one plays at a time —
 * toggling a clip that is already playing stops it, and starting another stops the
 * previous one. Snapshot properties so callers can observe which clip (if any) is
 * playing.
 */
object VoicePlayer {
    var playing: String? by mutableStateOf(null)
        private set

    /** Key whose source is being fetched but not yet playing. */
    var loading: String? by mutableStateOf(null)
        private set

    private var player: MediaPlayer? = null

    /** Plays/stops a clip already on disk at [local]. */
    fun toggle(local: File) = toggle(local.absolutePath) { local }

    /**
     * Plays/stops the clip identified by [path], fetching its bytes via [fetch] on
     * first play and caching the file in [context]'s cache dir thereafter.
     */
    fun toggle(context: Context, path: String, fetch: suspend () -> ByteArray) =
        toggle(path) {
            // A random name keeps each path's bytes in its own file.
            cache[path] ?: File(context.cacheDir, "play-${UUID.randomUUID()}.m4a").also { f ->
                withContext(Dispatchers.IO) { f.writeBytes(fetch()) }
                cache[path] = f
            }
        }

    /** In-memory path→local-file map so re-plays skip the fetch. */
    private val cache = mutableMapOf<String, File>()

    fun stop() {
        player?.release()
        player = null
        playing = null
        loading = null
    }

    private fun toggle(key: String, source: suspend () -> File) {
        if (playing == key) {
            stop()
            return
        }
        // stop() clears loading and setting it here makes any earlier in-flight fetch drop its
        // result.
        stop()
        loading = key
        scope.launch {
            val file = runCatching { source() }.getOrNull()
            // A newer play request superseded this one while fetching — drop it.
            if (loading != key) return@launch
            // Cleared before the null check so a failed fetch does not leave the key shown as
            // loading.
            loading = null
            if (file == null) return@launch
            val mp = MediaPlayer()
            runCatching {
                mp.setDataSource(file.absolutePath)
                mp.prepare()
                // A released player can still fire completion, so only the current player may
                // clear state; otherwise a finished older clip would stop a newer one.
                mp.setOnCompletionListener { if (player === mp) stop() }
                mp.start()
            }.onFailure {
                mp.release()
                return@launch
            }
            player = mp
            playing = key
        }
    }

    /**
     * Main-thread scope, so state and player changes happen on one thread; only the fetch and
     * write move to IO.
     */
    private val scope = MainScope()
}
