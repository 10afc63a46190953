package com.lorvinor.wordmate.ui

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.AppError
import java.util.Locale

/** Resolve a dynamic [key] (e.g. [AppError.messageKey]) against the string resources
 *  — data-layer failures speak keys, not English, so `error_generic` is the localized fallback. */
fun Context.textFor(key: String): String {
    // Lookup by name happens at runtime, so a renamed or missing resource gives the fallback
    // rather than a build error.
    @SuppressLint("DiscouragedApi") // resolved by name by design; a miss falls back to error_generic
    val id = resources.getIdentifier(key, "string", packageName)
    // 0 is never a valid resource id; getIdentifier returns it when no string has this name, such
    // as an unrecognised key.
    return getString(if (id == 0) R.string.error_generic else id)
}

/** The message key of a thrown error: [AppError]'s own key if it has one, else [AppError.Unknown]'s. */
fun Throwable.messageKey(): String =
    (this as? AppError)?.messageKey ?: AppError.Unknown.messageKey

/** The active locale from the current configuration. */
@Composable
fun currentLocale(): Locale = LocalConfiguration.current.locales[0]

/** String-keyed lookup: resolves [key] through [textFor]; a null key stays null. */
@Composable
fun errorText(key: String?): String? = key?.let { LocalContext.current.textFor(it) }

/** Wire a thrown error to its string resource id — the one named by [messageKey] if it exists, else
 *  the generic fallback. */
fun Throwable.messageRes(context: Context): Int =
    context.resources.getIdentifier(messageKey(), "string", context.packageName)
        .takeIf { it != 0 } ?: R.string.error_generic
