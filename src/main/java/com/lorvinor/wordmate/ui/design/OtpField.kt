/*
 * Shows a numeric code as a row of boxes backed by one hidden text field, with the caller holding
 * the value. Each edit is stripped to digits and capped at maxLength before it goes to
 * onCodeChange, and the boxes are then redrawn from the code passed back in. The box count is at
 * least length and grows with the code, and one box is marked as the current position.
 */
package com.lorvinor.wordmate.ui.design

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.lorvinor.wordmate.ui.Brand

/**
 * A single `BasicTextField` drawn as a row of boxes, one per digit.
 * Input is filtered to digits and capped at `maxLength`; at least `length`
 * boxes are shown, and more appear as the code grows past that.
 */
@Composable
fun OtpField(code: String, onCodeChange: (String) -> Unit, length: Int = 6, maxLength: Int = 10) {
    val focus = remember { FocusRequester() }
    val haptic = LocalHapticFeedback.current
    // Runs once when the field first enters composition, so focus (and with it the number
    // keyboard) goes to the field without a tap.
    LaunchedEffect(Unit) { focus.requestFocus() }
    BasicTextField(
        value = code,
        onValueChange = { raw ->
            val next = raw.filter(Char::isDigit).take(maxLength)
            if (next != code) {
                // Haptics and the callback fire only when the filtered value really changes, so
                // typing a letter into "12" gives "12" again and does nothing.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onCodeChange(next)
            }
        },
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        decorationBox = {
            // Boxes track the code's actual length, growing after `length`.
            val boxes = maxOf(length, code.length)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // With length 6 and code "123", six boxes are drawn and box 3, the next empty one,
                // is active; with "123456" the index is capped to 5, the last box.
                repeat(boxes) { i ->
                    val active = i == minOf(code.length, boxes - 1)
                    // Eases the border between 1 dp and 2 dp as the active box moves.
                    val ringWidth by animateDpAsState(if (active) 2.dp else 1.dp, label = "border")
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .glass(BoxShape)
                            .border(width = ringWidth, brush = if (active) Brand.gradient else ClearRing, shape = BoxShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Boxes past the end of the code get an empty string from getOrNull.
                        Text(
                            text = code.getOrNull(i)?.toString().orEmpty(),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        },
    )
}

private val BoxShape = RoundedCornerShape(14.dp)
/**
 * Fully transparent, so inactive boxes keep a same-shaped border that is not seen.
 */
private val ClearRing = SolidColor(Color.White.copy(alpha = 0f))
