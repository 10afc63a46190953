/*
 * Small Compose widgets that share the Brand.gradient fill: a circular initial badge, a
 * self-dismissing toast, a read-aloud button and a card for a dictionary entry. For the toast, the
 * caller creates a state holder with rememberToast and passes it to Toast; setting its value shows
 * that message, and Toast clears it again after two seconds. WordPreviewCard lays out a Term with
 * its optional Gloss and places a SpeakButton next to the word, passing the term's text and
 * language.
 */
package com.lorvinor.wordmate.ui.design

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvinor.wordmate.R
import com.lorvinor.wordmate.domain.Gloss
import com.lorvinor.wordmate.domain.Term
import com.lorvinor.wordmate.ui.Brand
import kotlinx.coroutines.delay

/**
 * The font size follows the diameter at 42 percent, so the default size of 52 gives 21.84 sp.
 */
@Composable
fun Avatar(initial: String, size: Int = 52) {
    Box(
        Modifier.size(size.dp).background(Brand.gradient, CircleShape),
        contentAlignment = Alignment.Center,
    ) { Text(initial, color = Color.White, fontSize = (size * 0.42f).sp, fontWeight = FontWeight.Bold) }
}

/** A brief, light toast: the caller writes val toast = rememberToast(); this shows toast.value. */
@Composable
fun Toast(state: MutableState<String?>) {
    // The value is read once, so the effect key and the text shown come from the same message.
    val msg = state.value
    // Keyed on the message, so a different message cancels the pending delay and starts a new
    // two-second timer.
    LaunchedEffect(msg) {
        if (msg == null) return@LaunchedEffect
        delay(2000)
        // The state is cleared only if it still holds the message this effect started with, so a
        // newer message set during the delay is not wiped.
        if (state.value == msg) state.value = null
    }
    // The slide lambdas return the full height, so the toast moves in from and out to one height
    // below its place.
    AnimatedVisibility(
        msg != null,
        enter = fadeIn() + slideInVertically { it },
        exit = fadeOut() + slideOutVertically { it },
    ) {
        Row(
            Modifier.background(Brand.gradient, CircleShape)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Filled.CheckCircle, null, tint = Color.White)
            // While the exit animation runs, msg is already null, so the empty fallback is what is
            // drawn.
            Text(msg ?: "", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Round read-aloud button. */
@Composable
fun SpeakButton(text: String, lang: String) {
    // The context is captured during composition and used later inside the click handler.
    val ctx = LocalContext.current
    IconButton(
        onClick = { Speech.speak(ctx, text, lang) },
        modifier = Modifier.size(44.dp).background(Brand.gradient, CircleShape),
    ) { Icon(Icons.Filled.PlayArrow, text, tint = Color.White) }
}

/** Card for a dictionary lookup result: word, pronunciation, part of speech, every meaning and examples. */
@Composable
fun WordPreviewCard(term: Term, gloss: Gloss?) {
    // glass() comes before padding, so the 20 dp inset falls inside the styled background.
    Column(
        Modifier.fillMaxWidth().glass().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 makes this column take the leftover width, which keeps the SpeakButton at
            // the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(term.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Pronunciation and part of speech are each left out when null.
                    term.pronunciation?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    term.pos?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontStyle = FontStyle.Italic)
                    }
                }
            }
            SpeakButton(term.text, term.lang)
        }
        if (gloss != null) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    stringResource(R.string.word_meanings),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                gloss.meanings.forEachIndexed { i, m ->
                    val prefix = if (gloss.meanings.size > 1) "${i + 1}. " else ""
                    Text("$prefix$m", style = MaterialTheme.typography.titleMedium)
                }
            }
            // The divider and the examples heading appear only when there is at least one example.
            if (gloss.examples.isNotEmpty()) {
                HorizontalDivider()
                Text(
                    stringResource(R.string.word_examples),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                gloss.examples.forEach { e ->
                    Row(verticalAlignment = Alignment.Top) {
                        // The accent bar is a fixed 3 by 40 dp and does not grow with the height
                        // of the example text.
                        Box(
                            Modifier.size(3.dp, 40.dp)
                                .background(Brand.gradient, RoundedCornerShape(2.dp)),
                        )
                        Column(Modifier.padding(start = 10.dp)) {
                            Text(e.text)
                            Text(e.translation, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        } else {
            // With no gloss, only this placeholder is shown below the header row.
            Text(
                stringResource(R.string.word_no_gloss),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The state starts as null, so Toast stays hidden until the caller sets a message, and remember
 * keeps the same holder across recompositions.
 */
@Composable
fun rememberToast(): MutableState<String?> = remember { mutableStateOf(null) }
