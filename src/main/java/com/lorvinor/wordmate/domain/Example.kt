/*
 * Serializable pair of a text and its translation, both non-null strings.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.Serializable

@Serializable data class Example(
    val text: String,
    val translation: String,
)
