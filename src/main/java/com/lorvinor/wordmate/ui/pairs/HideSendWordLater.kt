/*
 * Waits 900 ms, then sets sendWordState false unless cancelled first.
 */
package com.lorvinor.wordmate.ui.pairs

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun hideSendWordLater(sendWordState: MutableState<Boolean>) {
    delay(900)
    sendWordState.value = false
}
