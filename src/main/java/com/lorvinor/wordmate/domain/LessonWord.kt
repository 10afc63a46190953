package com.lorvinor.wordmate.domain

/** A lesson's term together with its gloss, if any. */
data class LessonWord(val term: Term, val gloss: Gloss?) {
    /** The term's id. */
    val id: String get() = term.id
    /** The term's text. */
    val word: String get() = term.text
    /** The first meaning, or null without a gloss. */
    val sense: String? get() = gloss?.meanings?.firstOrNull()
}
