/*
 * Carries one nested term count, which Topic.wordCount reads.
 */
package com.lorvinor.wordmate.domain

import kotlinx.serialization.Serializable

/**
 * Decodes one {"count": N} element.
 */
@Serializable
data class TopicCount(val count: Int)
