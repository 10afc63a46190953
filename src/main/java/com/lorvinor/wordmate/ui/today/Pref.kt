package com.lorvinor.wordmate.ui.today

import androidx.compose.runtime.MutableState

/**
 * A setting that persists the moment it changes.
 */
class Pref<T>(private val state: MutableState<T>, private val save: (T) -> Unit) {
    /**
     * Every assignment calls save, even when v equals the current value.
     */
    var value: T
        get() = state.value
        set(v) { state.value = v; save(v) }
}
