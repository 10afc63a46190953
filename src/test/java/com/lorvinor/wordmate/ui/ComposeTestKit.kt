package com.lorvinor.wordmate.ui

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** A phone-sized screen, so that every screen's controls are within the window. */
const val PHONE = "w411dp-h891dp"

fun text(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<Application>().getString(id, *args)

fun ComposeContentTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

fun ComposeContentTestRule.waitFor(text: String, gone: Boolean = false, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() == gone }

/** Waits for [condition] while the main looper's clock runs on, as it does on a device. */
fun ComposeContentTestRule.await(condition: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

/** Waits until [text] is shown, scrolls to it where it sits in a scrolling list, then taps it. */
fun ComposeContentTestRule.tap(text: String) {
    waitFor(text)
    if (onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
        // A row that scrolls sideways inside a list is first brought into view as a whole.
        val row = hasScrollAction() and hasAnyChild(hasText(text)) and hasAnyAncestor(hasScrollAction())
        if (onAllNodes(row).fetchSemanticsNodes().isNotEmpty()) onNode(row).performScrollTo()
        onNodeWithText(text).performScrollTo()
    }
    onNodeWithText(text).performClick()
    waitForIdle()
}
