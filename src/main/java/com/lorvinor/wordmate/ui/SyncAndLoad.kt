package com.lorvinor.wordmate.ui

import com.lorvinor.wordmate.vm.InboxViewModel
import com.lorvinor.wordmate.vm.PairsViewModel
import com.lorvinor.wordmate.vm.StudyViewModel

import kotlin.jvm.internal.Ref

/**
 * Skipped on the first run. Otherwise syncs study first, then refreshes the pair status,
 * then reloads the inbox.
 */
private suspend fun syncAndLoad(
    first: Ref.BooleanRef,
    study: StudyViewModel,
    pairs: PairsViewModel,
    inbox: InboxViewModel,
) {
    // The first call only clears the flag and skips all three refreshes.
    if (first.element) {
        first.element = false
        return
    }
    // Pair status and inbox are refreshed only after study sync returns.
    study.sync()
    pairs.refreshStatus()
    inbox.load()
    first.element = false
}
