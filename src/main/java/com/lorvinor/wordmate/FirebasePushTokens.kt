/*
 * Supplies the current messaging token to a suspending caller, or null if the configuration check
 * fails.
 */
package com.lorvinor.wordmate

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Reads the current FCM token; resolves null when Firebase is unconfigured. */
class FirebasePushTokens @Inject constructor(
    @ApplicationContext private val context: Context,
) : PushTokens {
    override suspend fun current(): String? {
        if (!PushNotifications.isConfigured(context)) return null
        // Turns the task callback into a resumption. A failed task resumes with null instead of
        // throwing. Cancelling the caller does not cancel the token request.
        return suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                cont.resume(if (task.isSuccessful) task.result else null)
            }
        }
    }
}
