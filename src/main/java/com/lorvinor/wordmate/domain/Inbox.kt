package com.lorvinor.wordmate.domain

/** Shared words sorted newest first and grouped by term id, keeping that order. */
fun List<SharedWord>.groupedByTerm(): List<SharedWordGroup> =
    sortedByDescending { it.createdAt }
        .groupBy { it.term.id }
        .values
        .map(::SharedWordGroup)

/** Distinct senders as (id, name) pairs, ordered by their newest shared word. */
fun List<SharedWord>.senders(): List<Pair<String, String>> =
    sortedByDescending { it.createdAt }
        .distinctBy { it.fromId }
        .map { it.fromId to it.fromName }

/** The shares sent by [name]; null picks those whose sender is unknown (blank name). */
fun List<SharedWord>.sentBy(name: String?): List<SharedWord> =
    filter { if (name == null) it.fromName.isBlank() else it.fromName == name }
