/*
 * Turns horizontal swipes on a review card into a rating. Drag deltas build up in the shared dragX
 * offset. On release, a swipe past the threshold picks Good (right) or Again (left). If the card
 * is already revealed, it flies off at once. Otherwise the card first reveals, peeks, and waits
 * before flying off. The state objects are shared with the caller, so writes to committing,
 * revealed and held are visible outside this handler.
 */
package com.lorvinor.wordmate.ui.today

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.lorvinor.wordmate.domain.Rating
import com.lorvinor.wordmate.domain.ReviewSession
import com.lorvinor.wordmate.vm.StudyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sign

internal class ReviewPointerHandler(
    private val committing: MutableState<Rating?>,
    private val dragX: Animatable<Float, AnimationVector1D>,
    private val coroutineScope: CoroutineScope,
    private val threshold: Float,
    private val swipeCount: Pref<Int>,
    private val density: Density,
    private val revealed: MutableState<Boolean>,
    private val haptics: HapticFeedback,
    private val shownAt: MutableLongState,
    private val session: MutableState<ReviewSession?>,
    private val held: MutableState<Held?>,
    private val study: StudyViewModel,
    private val tick: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // While a rating is being committed, no drag detection is installed, so a second swipe
        // cannot start during the peek and fly-off.
        if (committedRating(committing) != null) {
            return
        }
        // The drag callbacks launch coroutines because Animatable's snapTo and animateTo suspend.
        detectHorizontalDragGestures(
            onDragEnd = {
                val finalX = dragX.value
                coroutineScope.launch {
                    // A drag that ends short of the threshold in either direction springs back and
                    // rates nothing. For example, with a threshold of 100, an end at -80 springs
                    // back.
                    if (abs(finalX) < threshold) {
                        dragX.animateTo(0f)
                        return@launch
                    }
                    // The sign picks the rating: 150 gives Good and -150 gives Again. Zero cannot
                    // reach this line, because abs(0) is below any positive threshold.
                    val rating = if (finalX > 0f) Rating.Good else Rating.Again
                    // The counter rises for every swipe past the threshold, whether or not the
                    // card was already revealed.
                    swipeCount.value += 1
                    if (isRevealed(revealed)) {
                        flyOff(
                            dragX,
                            committing,
                            haptics,
                            shownAt,
                            session,
                            held,
                            study,
                            tick,
                            rating,
                        )
                        return@launch
                    }
                    // A first swipe on an unrevealed card only marks the rating as committing and
                    // reveals the card. It then moves the card to the peek offset on the swipe's
                    // side.
                    setCommitting(committing, rating)
                    setRevealed(revealed, true)
                    dragX.animateTo(sign(finalX) * with(density) { PEEK_OFFSET.toPx() })
                    delay(1100L)
                    // After the pause, the card flies off only if the committing rating is still
                    // this one. If that state was cleared or replaced during the delay, the card
                    // stays.
                    if (committedRating(committing) == rating) {
                        flyOff(
                            dragX,
                            committing,
                            haptics,
                            shownAt,
                            session,
                            held,
                            study,
                            tick,
                            rating,
                        )
                    }
                }
            },
            onDragCancel = {
                coroutineScope.launch {
                    // A cancelled drag always returns the card to rest without rating it.
                    dragX.animateTo(0f)
                }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                coroutineScope.launch {
                    // Each delta is added to the current offset, so the card follows the finger's
                    // total travel.
                    dragX.snapTo(dragX.value + dragAmount)
                }
            },
        )
    }
}
