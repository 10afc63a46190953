/*
 * Signs out through the model synchronously, catching no errors.
 */
package com.lorvinor.wordmate.ui.settings

import com.lorvinor.wordmate.AppViewModel

internal class SignOutAction(
    private val model: AppViewModel,
) {
    operator fun invoke() {
        model.signOut()
    }
}
