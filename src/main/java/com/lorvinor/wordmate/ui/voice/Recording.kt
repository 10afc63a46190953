package com.lorvinor.wordmate.ui.voice

import java.io.File

/** A finished recording on disk. */
data class Recording(val file: File, val durationMs: Int)
