/*
 * Hosts the app's single activity and the composable root that switches between loading, sign-in,
 * onboarding and the main tabbed screen according to AppViewModel's phase. MainActivity gets its
 * view models from viewModels() and passes launch and new intents to AppViewModel as push kinds
 * and deep-link parts. It then hands every view model to AppRoot. AppRoot starts AppViewModel when
 * it enters composition, observes the phase flow and runs one-off effects per phase. DebugScreen
 * builds the same screens from preview services and sample data, choosing one by a string name.
 */
package com.lorvinor.wordmate

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvinor.wordmate.data.ReviewStore
import com.lorvinor.wordmate.domain.CardState
import com.lorvinor.wordmate.domain.OnboardingDraft
import com.lorvinor.wordmate.domain.OnboardingStep
import com.lorvinor.wordmate.domain.QuizResult
import com.lorvinor.wordmate.domain.Rating
import com.lorvinor.wordmate.domain.ReviewSession
import com.lorvinor.wordmate.domain.SupabaseConfig
import com.lorvinor.wordmate.ui.AppTab
import com.lorvinor.wordmate.ui.RootScreen
import com.lorvinor.wordmate.ui.WordmateTheme
import com.lorvinor.wordmate.ui.auth.SignInScreen
import com.lorvinor.wordmate.ui.design.BrandBackground
import com.lorvinor.wordmate.ui.inbox.QuizReportSheet
import com.lorvinor.wordmate.ui.inbox.QuizScreen
import com.lorvinor.wordmate.ui.lessons.VocabTestScreen
import com.lorvinor.wordmate.ui.onboarding.OnboardingScreen
import com.lorvinor.wordmate.ui.pairs.QuizDraftSheet
import com.lorvinor.wordmate.ui.settings.SettingsScreen
import com.lorvinor.wordmate.ui.today.ReviewPreview
import com.lorvinor.wordmate.ui.today.ReviewScreen
import com.lorvinor.wordmate.ui.voice.LocalVoice
import com.lorvinor.wordmate.vm.InboxViewModel
import com.lorvinor.wordmate.vm.LessonsViewModel
import com.lorvinor.wordmate.vm.PairsViewModel
import com.lorvinor.wordmate.vm.QuizDraftModel
import com.lorvinor.wordmate.vm.StudyViewModel
import com.lorvinor.wordmate.vm.VocabTestMode
import com.lorvinor.wordmate.vm.VoiceViewModel
import com.lorvinor.wordmate.vm.WordsViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking

/**
 * Hilt entry point, so the view models below can be built through injection.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Each view model is scoped to this activity through viewModels(), so the instances survive
     * configuration changes and the same ones are passed down to every screen.
     */
    private val viewModel: AppViewModel by viewModels()
    private val words: WordsViewModel by viewModels()
    private val study: StudyViewModel by viewModels()
    private val pairs: PairsViewModel by viewModels()
    private val inbox: InboxViewModel by viewModels()
    private val lessons: LessonsViewModel by viewModels()
    private val voice: VoiceViewModel by viewModels()

    /**
     * Sets up edge-to-edge drawing, handles the launch intent, then installs the Compose tree
     * inside the app theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Only on first creation: when the activity is recreated with saved state, the launch
        // intent was already handled, so forwarding it again would repeat the push or link action.
        if (savedInstanceState == null) handleIntent(intent)
        setContent {
            val debugCode: String? = null
            WordmateTheme {
                if (debugCode != null) {
                    DebugScreen(debugCode)
                } else {
                    // Expose the voice view model to the whole UI tree.
                    CompositionLocalProvider(LocalVoice provides voice) {
                        // AppRoot receives all seven view models, and routing between screens is
                        // left to the phase it observes.
                        AppRoot(viewModel, words, study, pairs, inbox, lessons, voice)
                    }
                }
            }
        }
    }

    /**
     * Intents delivered to the already running activity go through the same handler, with no
     * saved-state check.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Pass the push "kind" extra (possibly null) and any deep link URI on to the view model.
        viewModel.handlePush(intent?.getStringExtra(PushNotifications.EXTRA_KIND))
        // The link runs only when the intent carries a data URI; scheme, host and path segments
        // are passed separately, so a URI with an empty path gives an empty segment list.
        intent?.data?.let { viewModel.handleLink(it.scheme, it.host, it.pathSegments) }
    }
}

/**
 * Chooses the top-level screen from AppViewModel's phase; because phase is collected with the
 * lifecycle, updates stop while the UI is not at least started.
 */
@Composable
fun AppRoot(
    viewModel: AppViewModel,
    words: WordsViewModel,
    study: StudyViewModel,
    pairs: PairsViewModel,
    inbox: InboxViewModel,
    lessons: LessonsViewModel,
    voice: VoiceViewModel,
) {
    // Keyed on Unit, so start() runs once when AppRoot enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.start() }
    val phase by viewModel.phase.collectAsStateWithLifecycle()
    val context = LocalContext.current

    when (val current = phase) {
        AppPhase.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        AppPhase.SignedOut -> {
            // Clears scheduled local reminders once each time the signed-out branch enters
            // composition, so a signed-out device stops getting reminders.
            LaunchedEffect(Unit) { LocalReminders.cancel(context) }
            SignInScreen(viewModel)
        }
        AppPhase.Onboarding -> OnboardingScreen(viewModel)
        is AppPhase.Ready -> {
            // Refresh push state every time the app comes back to the foreground.
            LifecycleEventEffect(Lifecycle.Event.ON_START) { viewModel.refreshPush() }
            // The profile comes from the Ready phase itself, so RootScreen always has a signed-in
            // profile.
            RootScreen(viewModel, current.profile, words, study, pairs, inbox, lessons, voice = voice)
        }
    }
}

/**
 * Opens a single screen directly, chosen by [name], backed by preview services
 * and sample data.
 */
@Composable
fun DebugScreen(name: String) {
    // Needed for the cache directory and the application context used by the preview view models.
    val context = LocalContext.current
    // Every view model here is built by hand and held in remember, so it lives as long as this
    // composition, not in the activity's view-model store.
    val vm = remember {
        AppViewModel(PreviewAccountService, PreviewDeviceInfo, PreviewWordsService,
            SupabaseConfig("https://example.supabase.co", "sb_publishable_preview"))
    }
    val words = remember { WordsViewModel(PreviewWordsService) }
    // The trailing lambda supplies a ReviewStore backed by a file in the app's cache directory.
    val study = remember { StudyViewModel(PreviewWordsService, PreviewStudyService) {
        ReviewStore(File(context.cacheDir, "preview-queue.json"))
    } }
    val pairs = remember { PairsViewModel(PreviewPairsService) }
    val inbox = remember { InboxViewModel(PreviewInboxService, PreviewWordsService, PreviewVoiceService) }
    val voice = remember {
        VoiceViewModel(PreviewVoiceService, context.applicationContext).apply {
            configure(sampleProfile.id)
            setPartners(listOf(VoiceViewModel.Partner("pair-lan", "Lan")))
        }
    }
    val lessons = remember { LessonsViewModel(PreviewLessonsService) }
    // Turns a name like "onboarding-2" into OnboardingStep entry 2; a non-numeric suffix or an
    // index past the last entry gives null.
    val step = name.removePrefix("onboarding-").toIntOrNull()?.let { OnboardingStep.entries.getOrNull(it) }
    // Matches a tab by its enum name, ignoring case.
    val tab = AppTab.entries.find { it.name.equals(name, ignoreCase = true) }

    CompositionLocalProvider(LocalVoice provides voice) {
        // Branches are tried in order, and any name matching none of them falls back to the
        // sign-in screen.
        when {
            name.startsWith("onboarding-") && step != null ->
                OnboardingScreen(vm, step, OnboardingDraft(displayName = "Bảo Ngọc", nativeLang = "vi", targetLang = "en"))
            tab != null -> RootScreen(vm, sampleProfile, words, study, pairs, inbox, lessons, initialTab = tab, voice = voice)
            name == "placement" -> VocabTestScreen(
                lessons = lessons,
                mode = VocabTestMode.Placement,
                lang = "en",
                onClose = {},
                onFinish = {},
            )
            // Any name starting with "review" lands here; names not listed below, including plain
            // "review", get a session over all loaded cards.
            name.startsWith("review") -> {
                study.configure(sampleProfile.id, sampleProfile.dailyGoal)
                val session = remember { mutableStateOf<ReviewSession?>(null) }
                LaunchedEffect(Unit) {
                    study.load("vi")
                    // Reads the cards straight from the state right after load returns.
                    val all = study.state.value.cards
                    session.value = when (name) {
                        "review-choice" -> ReviewSession(all.filter { it.term.text == "serendipity" }).also { it.introduce(Instant.now()) }
                        "review-choice-word" -> ReviewSession(all.filter { it.fsrs.state == CardState.Learning })
                        "review-summary" -> ReviewSession(all.filter { it.term.text in setOf("serendipity", "delicious", "luggage", "cozy") }).also { s ->
                            var t = Instant.now(); var miss = 0
                            // The first two ratings go to cards other than "cozy" and are Again;
                            // every later rating is Good, and each advances the clock by 1800
                            // seconds. If "cozy" comes up first, it is rated Good and the miss
                            // count stays at 0.
                            while (!s.isFinished) { val again = miss < 2 && s.current?.term?.text != "cozy"; if (again) miss++; s.rate(if (again) Rating.Again else Rating.Good, t, 0); t = t.plusSeconds(1800) }
                        }
                        "review-revealed", "review-swipe-early", "review-swipe" ->
                            ReviewSession(all.filter { it.fsrs.state == CardState.Review })
                        else -> ReviewSession(all)
                    }
                }
                // Fixed visual state for the preview. "review-swipe" shows the card dragged 90 dp,
                // and "review-swipe-early" shows it at 36 dp while committing a Good rating.
                val previewState = ReviewPreview(
                    revealed = name in setOf("review-revealed", "review-swipe", "review-swipe-early"),
                    wrongAnswer = name == "review-choice",
                    dragDp = when (name) { "review-swipe" -> 90f; "review-swipe-early" -> 36f; else -> 0f },
                    committing = if (name == "review-swipe-early") Rating.Good else null,
                )
                // Nothing is drawn until the effect above has set the session.
                session.value?.let { ReviewScreen(study, it, previewState, onClose = {}) }
            }
            name == "quiz" -> {
                val quiz = remember {
                    // Blocks the UI thread once, on first composition, to fetch the first incoming
                    // quiz; List.first() throws NoSuchElementException if that list is empty.
                    runBlocking { PreviewInboxService.listQuizzes().incoming.first() }
                }
                QuizScreen(inbox, quiz, onClose = {})
            }
            name == "quiz-draft" -> {
                val draft = remember { QuizDraftModel("pair-lan", PreviewInboxService) }
                // Starts the draft model once, after the sheet enters composition.
                LaunchedEffect(Unit) { draft.start() }
                BrandBackground {
                    Box(Modifier.statusBarsPadding(), contentAlignment = Alignment.TopStart) {
                        QuizDraftSheet(model = draft, partnerName = "Lan") {}
                    }
                }
            }
            name == "quiz-report" -> BrandBackground {
                Box(Modifier.statusBarsPadding(), contentAlignment = Alignment.TopStart) {
                    QuizReportSheet(
                        model = inbox,
                        result = QuizResult("r1", "pair-tom", "Tom", 2, 4, Instant.now()),
                    )
                }
            }
            // Uses the hand-built AppViewModel and the sample profile, so actions in settings stay
            // on the preview services.
            name == "settings" -> SettingsScreen(vm, sampleProfile, words, onClose = {})
            else -> SignInScreen(vm)
        }
    }
}
