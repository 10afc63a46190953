/*
 * Startup phases the app moves through; only Ready carries the loaded profile.
 */
package com.lorvinor.wordmate

import com.lorvinor.wordmate.domain.Profile

/** The app-wide startup phase. */
sealed interface AppPhase {
    data object Loading : AppPhase
    data object SignedOut : AppPhase
    data object Onboarding : AppPhase
    data class Ready(val profile: Profile) : AppPhase
}
