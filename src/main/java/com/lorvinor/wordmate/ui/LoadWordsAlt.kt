/*
 * Awaits the words view model's load and hands back whatever it returns.
 */
package com.lorvinor.wordmate.ui

import com.lorvinor.wordmate.vm.WordsViewModel

private suspend fun loadWordsAlt(words: WordsViewModel) = words.load()
