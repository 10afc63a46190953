/*
 * Delegates to the words view model's load and suspends until it returns.
 */
package com.lorvinor.wordmate.ui

import com.lorvinor.wordmate.vm.WordsViewModel

private suspend fun loadWords(words: WordsViewModel) = words.load()
