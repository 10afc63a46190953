/*
 * Builds a per-user ReviewStore backed by a JSON file named after the user id, inside a
 * review-queue folder under the app's private files directory.
 */
package com.lorvinor.wordmate.vm

import android.content.Context
import com.lorvinor.wordmate.data.ReviewStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject

class FileReviewStoreFactory
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
    ) : ReviewStoreFactory {
        // For example, user id abc maps to filesDir/review-queue/abc.json; this method does not
        // create the folder itself.
        override fun forUser(userId: String): ReviewStore = ReviewStore(File(File(context.filesDir, "review-queue"), "$userId.json"))
    }
