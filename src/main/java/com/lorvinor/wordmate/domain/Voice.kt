package com.lorvinor.wordmate.domain

/** Storage object name: `<pairId>/<clipId>.m4a`, both lowercased. */
fun voicePath(pairId: String, clipId: String) = "${pairId.lowercase()}/${clipId.lowercase()}.m4a"

/** The partner's reading: the first clip not from me that is not a rate-only clip. */
fun List<WordVoice>.partnerReading(me: String): WordVoice? =
    firstOrNull { it.fromUser != me && it.kind != VoiceKind.Check }

/** My first rate clip carrying a verdict. */
fun List<WordVoice>.lastRated(me: String): WordVoice? =
    firstOrNull { it.fromUser == me && it.kind == VoiceKind.Check && it.verdict != null }

/** My own clips, in list order. */
fun List<WordVoice>.mine(me: String): List<WordVoice> =
    filter { it.fromUser == me }
