/*
 * Downloads the voice clip bytes at a path through the inbox model.
 */
package com.lorvinor.wordmate.ui.inbox

import com.lorvinor.wordmate.vm.InboxViewModel

suspend fun downloadVoice(model: InboxViewModel, path: String): ByteArray =
    model.voice.download(path)
