/*
 * Runs a two-step passwordless sign-in: the user enters an email, asks the view model to send a
 * one-time code, then enters that code to verify it. SignInScreen holds all state and passes plain
 * values and callbacks down to EmailStep and CodeStep. Whether codeSentTo is null decides which
 * step is shown, and the horizontal slide changes direction depending on whether it is being set
 * or cleared. Network calls go through the local run helper, which keeps requests from overlapping
 * and shows any failure as a localized banner.
 */
package com.lorvinor.wordmate.ui.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorvinor.wordmate.AppViewModel
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.ui.Brand
import com.lorvinor.wordmate.ui.messageRes
import com.lorvinor.wordmate.ui.design.BrandBackground
import com.lorvinor.wordmate.ui.design.ErrorBanner
import com.lorvinor.wordmate.ui.design.GlassField
import com.lorvinor.wordmate.ui.design.GradientBadge
import com.lorvinor.wordmate.ui.design.OtpField
import com.lorvinor.wordmate.ui.design.PrimaryButton
import kotlinx.coroutines.launch

/**
 * Passwordless OTP sign-in: brand gradient backdrop, a badge,
 * glass-effect fields, and gradient buttons, with localized error messages.
 */
@Composable
fun SignInScreen(viewModel: AppViewModel) {
    // Email and code use rememberSaveable, so typed text survives configuration changes.
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // The normalized address the current code was sent to; null until step 1 completes.
    var codeSentTo by rememberSaveable { mutableStateOf<String?>(null) }
    // busy and errorRes use plain remember, so after recreation the spinner and banner start
    // cleared.
    var busy by remember { mutableStateOf(false) }
    var errorRes by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val context = LocalContext.current

    // Ignores calls while a request is in flight; maps failures to a message and a reject haptic.
    fun run(work: suspend () -> Unit) {
        // busy is checked and set synchronously before launching, so a second tap, or an
        // auto-submit that races a Verify tap, is dropped until the first request finishes.
        if (busy) return
        // Clearing the previous error first keeps a stale banner from showing while a new attempt
        // runs.
        errorRes = null
        busy = true
        scope.launch {
            try {
                work()
            } catch (e: Exception) {
                errorRes = e.messageRes(context)
                haptics.performHapticFeedback(HapticFeedbackType.Reject)
            } finally {
                // Resetting busy in finally re-enables the buttons after both success and failure.
                busy = false
            }
        }
    }

    // The code is cleared and codeSentTo is set only after viewModel.sendCode returns without
    // throwing, so a failed send stays on the email step.
    fun sendCode() = run {
        viewModel.sendCode(email)
        code = ""
        codeSentTo = email.trim().lowercase()
    }

    // Does nothing before a code has been sent, and verifies against the stored address rather
    // than the live email field.
    fun verify() = codeSentTo?.let { sentTo ->
        run { viewModel.verify(sentTo, code) }
    }

    BrandBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weights 1 and 1.5 split the leftover height 40/60, so the content sits a little
            // above the vertical centre.
            Spacer(Modifier.weight(1f))
            Header()

            // Moving forward (target not null) slides the new step in from the right, using the
            // full width, and pushes the old step out to the left. Returning to the email step
            // reverses both directions.
            AnimatedContent(
                targetState = codeSentTo,
                label = "step",
                transitionSpec = {
                    val forward = targetState != null
                    (slideInHorizontally { if (forward) it else -it } + fadeIn()) togetherWith
                        (slideOutHorizontally { if (forward) -it else it } + fadeOut())
                },
            ) { sentTo ->
                if (sentTo == null) {
                    EmailStep(
                        email = email,
                        onEmailChange = { email = it },
                        busy = busy,
                        onSend = ::sendCode,
                    )
                } else {
                    // Typing the last digit submits automatically. With otpLength 6, the sixth
                    // character calls verify. Change email keeps the typed address for editing but
                    // drops the code, the error and codeSentTo, which returns to the email step.
                    CodeStep(
                        sentTo = sentTo,
                        code = code,
                        onCodeChange = { code = it; if (it.length == viewModel.otpLength) verify() },
                        busy = busy,
                        otpLength = viewModel.otpLength,
                        onVerify = { verify() },
                        onChangeEmail = { codeSentTo = null; code = ""; errorRes = null },
                        onResend = ::sendCode,
                    )
                }
            }

            // Passes null when there is no error, and the string id is resolved during
            // composition.
            ErrorBanner(errorRes?.let { stringResource(it) })
            Spacer(Modifier.weight(1.5f))
        }
    }
}

/**
 * Stacks the badge, the app name, a title painted with the brand gradient brush, and a centred
 * subtitle.
 */
@Composable
private fun Header() {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GradientBadge(88.dp, 26.dp, SignInScreenSlots.badgeIcon)
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(
            stringResource(R.string.auth_title),
            style = MaterialTheme.typography.titleMedium.copy(brush = Brand.gradient),
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(R.string.auth_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Holds no text state of its own: the value and its changes belong to SignInScreen.
 */
@Composable
private fun EmailStep(
    email: String,
    onEmailChange: (String) -> Unit,
    busy: Boolean,
    onSend: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // The Unit key runs this once each time the step enters composition, which includes returning
    // from the code step, so the field gets focus every time.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        GlassField(leadingIcon = SignInScreenSlots.emailIcon) {
            BasicTextField(
                value = email,
                onValueChange = onEmailChange,
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                singleLine = true,
                cursorBrush = SolidColor(Brand.violet),
                decorationBox = { inner ->
                    if (email.isEmpty()) {
                        // The placeholder appears only while the field is empty, and it is drawn
                        // before inner() so the cursor renders on top of it.
                        Text(
                            stringResource(R.string.auth_email_placeholder),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        )
                    }
                    inner()
                },
            )
        }
        // The button is enabled once the email has a non-whitespace character, and it shows its
        // loading state while any request is in flight.
        PrimaryButton(
            text = stringResource(R.string.auth_send_code),
            onClick = onSend,
            enabled = email.isNotBlank(),
            loading = busy,
        )
    }
}

/**
 * Stateless: every value and action comes from SignInScreen, and sentTo is the normalized address.
 */
@Composable
private fun CodeStep(
    sentTo: String,
    code: String,
    onCodeChange: (String) -> Unit,
    busy: Boolean,
    otpLength: Int,
    onVerify: () -> Unit,
    onChangeEmail: () -> Unit,
    onResend: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.auth_code_sent, sentTo),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        OtpField(code = code, onCodeChange = onCodeChange, length = otpLength)
        // Verify becomes available only once the code reaches otpLength characters.
        PrimaryButton(
            text = stringResource(R.string.auth_verify),
            onClick = onVerify,
            enabled = code.length >= otpLength,
            loading = busy,
        )
        // The weighted spacer pushes Resend to the far right, leaving Change email on the left.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onChangeEmail, content = SignInScreenSlots.changeEmailButtonContent)
            Spacer(Modifier.weight(1f))
            // Resend reuses sendCode, so it sends to the current email field and clears the
            // entered code.
            TextButton(onClick = onResend, content = SignInScreenSlots.resendButtonText)
        }
    }
}
