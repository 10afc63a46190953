/*
 * Suspending wrapper whose result is exactly what the words view model's load returns.
 */
package com.lorvinor.wordmate.ui

import com.lorvinor.wordmate.vm.WordsViewModel

private suspend fun loadWordsOther(words: WordsViewModel) = words.load()
