package com.lorvinor.wordmate.vm

import com.lorvinor.wordmate.data.ReviewStore

/**
 * Creates the [ReviewStore] for a given user.
 */
fun interface ReviewStoreFactory {
  /**
   * Each call builds the store for the given user id.
   */
  fun forUser(userId: String): ReviewStore
}
