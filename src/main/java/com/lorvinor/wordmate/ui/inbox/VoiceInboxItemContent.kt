/*
 * Renders a voice inbox row, choosing between a result card and a check card.
 */
package com.lorvinor.wordmate.ui.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorvinor.wordmate.domain.VoiceInboxItem
import com.lorvinor.wordmate.ui.voice.VoiceCheckCard
import com.lorvinor.wordmate.ui.voice.VoiceResultCard
import com.lorvinor.wordmate.vm.InboxViewModel

class VoiceInboxItemContent(
    private val items: List<Any?>,
    private val model: InboxViewModel,
    private val playVoice: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val vi = items[index] as VoiceInboxItem
        // isResult is asked with the model's current user. True shows VoiceResultCard and false
        // shows VoiceCheckCard, and both get the same item, model and player.
        if (vi.isResult(model.me)) VoiceResultCard(vi, model, playVoice)
        else VoiceCheckCard(vi, model, playVoice)
    }
}
