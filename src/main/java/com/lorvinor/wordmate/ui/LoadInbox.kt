/*
 * Suspends until the inbox view model's load finishes, then returns its result.
 */
package com.lorvinor.wordmate.ui

import com.lorvinor.wordmate.vm.InboxViewModel

private suspend fun loadInbox(inbox: InboxViewModel) = inbox.load()
