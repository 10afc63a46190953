package com.lorvinor.wordmate

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import com.lorvinor.wordmate.ui.WordmateTheme
import com.lorvinor.wordmate.ui.voice.LocalVoice
import com.lorvinor.wordmate.vm.InboxViewModel
import com.lorvinor.wordmate.vm.LessonsViewModel
import com.lorvinor.wordmate.vm.PairsViewModel
import com.lorvinor.wordmate.vm.StudyViewModel
import com.lorvinor.wordmate.vm.VoiceViewModel
import com.lorvinor.wordmate.vm.WordsViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()
    private val words: WordsViewModel by viewModels()
    private val study: StudyViewModel by viewModels()
    private val pairs: PairsViewModel by viewModels()
    private val inbox: InboxViewModel by viewModels()
    private val lessons: LessonsViewModel by viewModels()
    private val voice: VoiceViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Only on a fresh start. After recreation, such as rotation, the same intent comes back
        // and the activity-scoped view models keep their state, so handling it again would repeat
        // the push or link action.
        if (savedInstanceState == null) handleLink(intent)
        setContent {
            val debugCode: String? = null
            WordmateTheme {
                if (debugCode != null) {
                    DebugScreen(debugCode)
                } else {
                    // Expose the voice view model to the whole UI tree.
                    CompositionLocalProvider(LocalVoice provides voice) {
                        AppRoot(viewModel, words, study, pairs, inbox, lessons, voice)
                    }
                }
            }
        }
    }

    /**
     * Intents that reach an already running instance arrive here instead of onCreate, so they go
     * through the same handling.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    private fun handleLink(intent: Intent?) {
        // Pass the push "kind" extra (possibly null) and any deep link URI on to the view model.
        viewModel.handlePush(intent?.getStringExtra("kind"))
        // Runs only when the intent carries a data URI.
        intent?.data?.let { viewModel.handleLink(it.scheme, it.host, it.pathSegments) }
    }
}
