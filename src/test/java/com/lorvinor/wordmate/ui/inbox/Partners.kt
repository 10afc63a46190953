package com.lorvinor.wordmate.ui.inbox

import com.lorvinor.wordmate.ui.tap
import com.lorvinor.wordmate.ui.text
import com.lorvinor.wordmate.ui.waitFor
import android.Manifest
import android.app.Application
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorvinor.wordmate.data.Person
import com.lorvinor.wordmate.data.pair
import com.lorvinor.wordmate.data.person
import com.lorvinor.wordmate.domain.IncomingQuiz
import com.lorvinor.wordmate.domain.VoiceKind
import com.lorvinor.wordmate.ui.WordmateTheme
import com.lorvinor.wordmate.ui.voice.LocalVoice
import com.lorvinor.wordmate.ui.voice.Recording
import com.lorvinor.wordmate.vm.InboxViewModel
import com.lorvinor.wordmate.vm.VoiceSender
import com.lorvinor.wordmate.vm.VoiceViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

/** Ana and Ben, both learning English from Vietnamese, paired; the view models as Hilt builds them. */
class Partners {
    val ana = person("Ana")
    val ben = person("Ben")
    val pairId = pair(ana, ben)

    init {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
    }

    fun inboxOf(p: Person) = InboxViewModel(p.inbox, p.words, p.voice).apply { configure(p.id, "vi") }

    fun voiceOf(p: Person, partner: String) = VoiceViewModel(p.voice, ApplicationProvider.getApplicationContext()).apply {
        configure(p.id)
        setPartners(listOf(VoiceViewModel.Partner(pairId, partner)))
    }

    /** [from] asks their partner to check a recorded reading of [term]; returns the clip's id. */
    fun ask(from: Person, term: String): String = runBlocking {
        from.voice.consent()
        VoiceSender(from.voice).send(Recording(take(), 1500), pairId, term, VoiceKind.Check)
    }
}

/** A recorded clip's bytes on disk. */
fun take(): File = File.createTempFile("take", ".m4a").apply { writeBytes(ByteArray(4096) { it.toByte() }) }

/**
 * Stands in for the device's microphone: every take MediaRecorder is asked to write is a clip of
 * 1.5 seconds, as MediaMetadataRetriever then reads it back.
 */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation
    override fun setOutputFile(path: String) {
        super.setOutputFile(path)
        File(path).writeBytes(take().readBytes())
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
    }
}

/** Shows [viewer]'s inbox as RootScreen does: a started quiz takes the screen until it closes. */
class InboxHost(viewer: InboxViewModel, voice: VoiceViewModel? = null) {
    var viewer by mutableStateOf(viewer)
    var voice by mutableStateOf(voice)
    var wordsAdded = 0

    @Composable
    fun Show() = WordmateTheme {
        CompositionLocalProvider(LocalVoice provides voice) {
            var quiz by remember { mutableStateOf<IncomingQuiz?>(null) }
            key(viewer) {
                quiz?.let { QuizScreen(viewer, it) { quiz = null } }
                    ?: InboxScreen(viewer, { wordsAdded++ }, { quiz = it })
            }
        }
    }
}

/** Waits for [condition] on state that no composable shows, letting the main looper run meanwhile. */
fun ComposeContentTestRule.waitUntilIdle(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

