package com.lorvinor.wordmate.ui

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.lorvinor.wordmate.AppViewModel
import com.lorvinor.wordmate.LocalReminders
import com.lorvinor.wordmate.NotificationPrompt
import com.lorvinor.wordmate.PushNotifications
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.LearningLanguage
import com.lorvinor.wordmate.domain.Lesson
import com.lorvinor.wordmate.domain.Profile
import com.lorvinor.wordmate.domain.ReminderPlanner
import com.lorvinor.wordmate.domain.ReviewSession
import com.lorvinor.wordmate.domain.active
import com.lorvinor.wordmate.ui.design.BrandBackground
import com.lorvinor.wordmate.ui.inbox.InboxScreen
import com.lorvinor.wordmate.ui.inbox.QuizScreen
import com.lorvinor.wordmate.ui.lessons.PathContext
import com.lorvinor.wordmate.ui.lessons.VocabTestScreen
import com.lorvinor.wordmate.ui.pairs.PairsScreen
import com.lorvinor.wordmate.ui.settings.SettingsScreen
import com.lorvinor.wordmate.ui.today.ReviewScreen
import com.lorvinor.wordmate.ui.today.TodayScreen
import com.lorvinor.wordmate.ui.words.WordsScreen
import com.lorvinor.wordmate.vm.InboxViewModel
import com.lorvinor.wordmate.vm.LessonsViewModel
import com.lorvinor.wordmate.vm.PairsViewModel
import com.lorvinor.wordmate.vm.StudyViewModel
import com.lorvinor.wordmate.vm.VocabTestMode
import com.lorvinor.wordmate.vm.VoiceViewModel
import com.lorvinor.wordmate.vm.WordsViewModel
import kotlinx.coroutines.launch

@Composable
fun RootScreen(
    app: AppViewModel,
    profile: Profile,
    words: WordsViewModel,
    study: StudyViewModel,
    pairs: PairsViewModel,
    inbox: InboxViewModel,
    lessons: LessonsViewModel,
    initialTab: AppTab = AppTab.Today,
    voice: VoiceViewModel? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Everything is explained in the user's native language.
    val explainLang = profile.nativeLang ?: "en"
    // Saveable, so the chosen tab survives activity recreation.
    var selected by rememberSaveable { mutableStateOf(initialTab) }
    // Kept with remember only, unlike selected, so an open overlay closes when the activity is
    // recreated.
    var overlay by remember { mutableStateOf<Overlay?>(null) }

    val studyState by study.state.collectAsStateWithLifecycle()
    val pairsState by pairs.state.collectAsStateWithLifecycle()
    val inboxState by inbox.state.collectAsStateWithLifecycle()
    val pendingInvite by app.pendingInviteCode.collectAsStateWithLifecycle()
    val pendingPush by app.pendingPushKind.collectAsStateWithLifecycle()

    // Wire the shared ViewModels to the active profile (runs again only when the profile changes).
    remember(profile.id) {
        words.configure(explainLang)
        study.configure(profile.id, profile.dailyGoal)
        pairs.configure(profile.id)
        inbox.configure(profile.id, explainLang)
        lessons.configure(explainLang)
        voice?.configure(profile.id)
        // This runs during composition, keyed on profile.id, so the view models are configured
        // before any effect below runs. The returned id is only the remembered value.
        profile.id
    }

    // Voice needs the partners to open a conversation with:
    // forward the loaded pairs to the view model whenever they change.
    LaunchedEffect(pairsState.pairs) {
        voice?.setPartners(
            pairsState.pairs.map { VoiceViewModel.Partner(it.id, it.partner.displayName) },
        )
    }

    // Start a lesson, reload today's deck and run the lesson's cards.
    val studyLesson: suspend (Lesson) -> Unit = { lesson ->
        if (lessons.start(lesson) > 0) words.load()
        study.load(explainLang)
        val cards = study.state.value.cardsOf(lesson)
        selected = AppTab.Today
        if (cards.isNotEmpty()) overlay = Overlay.Review(ReviewSession(cards))
    }
    val openTest: (VocabTestMode) -> Unit = { mode -> overlay = Overlay.Test(mode) }
    val pathContext = PathContext(lessons, study, studyLesson, openTest)

    // On the first composition this repeats the configure call above with the same values.
    LaunchedEffect(profile.dailyGoal) { study.configure(profile.id, profile.dailyGoal) }
    LaunchedEffect(profile.id) {
        // The loaded checks skip a reload when the state already holds data; live updates start
        // again for every profile.
        if (!pairsState.loaded) pairs.load()
        pairs.startLive()
        if (!inboxState.loaded) inbox.load()
        inbox.startLive()
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle) {
        // Local to this effect, so the first RESUMED pass after each new lifecycle is skipped.
        var first = true
        // The block runs again every time the lifecycle reaches RESUMED and is cancelled when it
        // drops below.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // First pass is configure's job; later passes are a coming-back-to-the-foreground.
            if (first) {
                first = false
            } else {
                study.refresh()
                pairs.load()
                inbox.load()
            }
        }
    }

    val wordsState by words.state.collectAsStateWithLifecycle()
    // Starts as null so the first language seen does not reload the deck; showing the Today tab
    // already loads it.
    var lastActive by remember { mutableStateOf<LearningLanguage?>(null) }
    LaunchedEffect(wordsState.languages.active) {
        val active = wordsState.languages.active
        // Lesson data belongs to the active language.
        lessons.invalidate(active?.lang)
        // Switching languages changes today's deck, so reload it.
        if (lastActive != null && active != lastActive) study.load(explainLang)
        lastActive = active
    }
    // Refresh today's plan whenever the Today tab is shown.
    LaunchedEffect(selected) {
        if (selected == AppTab.Today) study.load(explainLang)
    }
    // A fresh invite/connect code opens the pairs tab so the user can accept it.
    // Push taps land on their tab.
    LaunchedEffect(pendingInvite) { if (pendingInvite != null) selected = AppTab.Pairs }
    LaunchedEffect(pendingPush) {
        // A kind with no tab leaves the current tab as it is.
        pendingPush?.let { PushNotifications.tabFor(it)?.let { tab -> selected = tab } }
        // Consumed either way, so the same kind can trigger again.
        app.pendingPushKind.value = null
    }

    val pushActive by app.pushActive.collectAsStateWithLifecycle()

    // Local reminders, rescheduled when the plan, the time, or the partner set changes.
    // Nothing happens until the plan has loaded; no partner list cancels them.
    val streaks = pairsState.statuses.mapValues { it.value.streak }
    val reminderPartners = ReminderPlanner.localReminderPartners(pairsState.pairs, streaks, pushActive)
    LaunchedEffect(
        studyState.loaded, studyState.reviewedToday, profile.reminderTime, profile.dailyGoal, reminderPartners,
    ) {
        // Returning early leaves existing reminders untouched until the plan has loaded, rather
        // than cancelling or rescheduling them from partial data.
        if (!studyState.loaded) return@LaunchedEffect
        if (reminderPartners == null) LocalReminders.cancel(context)
        else LocalReminders.refresh(
            context, profile.reminderTime, studyState.reviewedToday >= profile.dailyGoal, reminderPartners,
        )
    }

    // Composed before the overlays, so the prompt can appear on top of any screen.
    NotificationPermissionDialog()

    // Each overlay replaces the whole screen and returns early, so the Scaffold and tab bar are
    // not composed while it is open. The effects above stay active because they run before this
    // point.
    when (val active = overlay) {
        is Overlay.Review -> {
            BackHandler { overlay = null }
            ReviewScreen(study, active.session) {
                overlay = null
                // Words reload after the review so they show the updated card states.
                scope.launch { words.load() }
            }
            return
        }
        is Overlay.Quiz -> {
            BackHandler { overlay = null }
            QuizScreen(inbox, active.quiz) {
                overlay = null
                scope.launch { inbox.load() }
            }
            return
        }
        Overlay.Settings -> {
            BackHandler { overlay = null }
            SettingsScreen(app, profile, words, openTest) { overlay = null }
            return
        }
        is Overlay.Test -> {
            BackHandler { overlay = null }
            // Test in the language today's deck is drawn from.
            val lang = studyState.activeLang.orEmpty()
            VocabTestScreen(lessons, active.mode, lang, { overlay = null }) {
                // Reload the words and today's plan after the test.
                words.load()
                study.load(explainLang)
            }
            return
        }
        null -> Unit
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                AppTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == selected,
                        onClick = { selected = tab },
                        icon = {
                            val badge = if (tab == AppTab.Inbox) inboxState.badgeCount else 0
                            BadgedBox(
                                badge = { if (badge > 0) Badge { Text(badge.toString()) } },
                            ) { Icon(tab.icon, contentDescription = null) }
                        },
                        label = { Text(stringResource(tab.title)) },
                    )
                }
            }
        },
        containerColor = Color.Transparent,
    ) { padding ->
        BrandBackground {
            // Keep the bottom padding so nothing lands underneath the tab bar.
            Box(Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding())) {
                when (selected) {
                    AppTab.Today -> TodayScreen(
                        study,
                        pairs,
                        profile,
                        { selected = AppTab.Words },
                        { selected = AppTab.Pairs },
                        { overlay = Overlay.Settings },
                        { overlay = Overlay.Review(it) },
                        lessons,
                        studyLesson,
                        openTest,
                        { scope.launch { words.load() } },
                    )
                    AppTab.Words -> {
                        WordsScreen(
                            words,
                            pairsState.pairs.associate { it.partner.id to it.partner.displayName },
                            pathContext,
                            { list ->
                                // Use the current FSRS states from the study deck.
                                val cardsById = studyState.cards.associateBy { it.id }
                                // A session holds at most 20 cards. Cards missing from today's
                                // deck keep their own FSRS state.
                                val fresh = list.take(ReviewSession.GROUP_LIMIT).map { card ->
                                    cardsById[card.id]?.let { card.copy(fsrs = it.fsrs) } ?: card
                                }
                                overlay = Overlay.Review(ReviewSession(fresh))
                            },
                        )
                    }
                    AppTab.Pairs -> PairsScreen(pairs, inbox, explainLang,
                        pendingInvite, { app.pendingInviteCode.value = null })
                    AppTab.Inbox -> InboxScreen(
                        inbox,
                        { scope.launch { words.load() } },
                        { overlay = Overlay.Quiz(it) },
                    )
                }
            }
        }
    }
}

/**
 * Asks for the notification permission while [NotificationPrompt] says to.
 * Either button marks the prompt as asked; "Allow" then triggers the system
 * prompt. If the system has stopped offering the prompt after a denial, the
 * user is sent to the system settings instead.
 */
@Composable
private fun NotificationPermissionDialog() {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // shouldAsk is read once, when the dialog first enters composition.
    var show by remember { mutableStateOf(NotificationPrompt.shouldAsk(context)) }
    fun close() {
        // Marked as asked before the system prompt opens, so the dialog is not offered again
        // whatever the user answers there.
        NotificationPrompt.markAsked(context)
        show = false
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        // A denial with no rationale allowed means the system prompt won't show
        // again, so take the user to settings instead.
        if (!granted && activity != null &&
            !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            NotificationPrompt.openSettings(context)
        }
    }
    // The launcher is registered before this early return, so it stays registered across
    // recompositions, including while the dialog is hidden.
    if (!show) return
    AlertDialog(
        onDismissRequest = ::close,
        confirmButton = {
            TextButton(onClick = {
                close()
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }, content = notifAllowLabel)
        },
        dismissButton = { TextButton(onClick = ::close, content = notifSkipLabel) },
        title = notifTitle,
        text = notifBody,
    )
}
