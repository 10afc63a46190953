/*
 * Maps each domain interface to its concrete class in Hilt's singleton component, so injecting an
 * interface yields the bound implementation. @Binds adds no construction code. The
 * implementation's own injectable constructor and scope decide how instances are made.
 */
package com.lorvinor.wordmate

import com.lorvinor.wordmate.data.SupabaseAccountService
import com.lorvinor.wordmate.data.SupabaseInboxService
import com.lorvinor.wordmate.data.SupabaseLessonsService
import com.lorvinor.wordmate.data.SupabasePairsService
import com.lorvinor.wordmate.data.SupabaseStudyService
import com.lorvinor.wordmate.data.SupabaseVoiceService
import com.lorvinor.wordmate.data.SupabaseWordsService
import com.lorvinor.wordmate.domain.AccountService
import com.lorvinor.wordmate.domain.InboxService
import com.lorvinor.wordmate.domain.LessonsService
import com.lorvinor.wordmate.domain.PairsService
import com.lorvinor.wordmate.domain.StudyService
import com.lorvinor.wordmate.domain.VoiceService
import com.lorvinor.wordmate.domain.WordsService
import com.lorvinor.wordmate.vm.FileReviewStoreFactory
import com.lorvinor.wordmate.vm.ReviewStoreFactory
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Binds the concrete implementations to their interfaces. */
@Module
@InstallIn(SingletonComponent::class)
abstract class BindingsModule {

    /**
     * Each interface is bound once here. A second binding for the same interface in this component
     * would fail the build as a duplicate binding.
     */
    @Binds abstract fun accountService(impl: SupabaseAccountService): AccountService
    @Binds abstract fun pairsService(impl: SupabasePairsService): PairsService
    @Binds abstract fun wordsService(impl: SupabaseWordsService): WordsService
    @Binds abstract fun lessonsService(impl: SupabaseLessonsService): LessonsService
    @Binds abstract fun studyService(impl: SupabaseStudyService): StudyService
    @Binds abstract fun inboxService(impl: SupabaseInboxService): InboxService
    @Binds abstract fun voiceService(impl: SupabaseVoiceService): VoiceService
    /**
     * Review stores come from a file-backed factory rather than a Supabase service.
     */
    @Binds abstract fun reviewStores(impl: FileReviewStoreFactory): ReviewStoreFactory
    /**
     * The Firebase reader is bound here, so the no-token and preview objects are never injected
     * through this module.
     */
    @Binds abstract fun pushTokens(impl: FirebasePushTokens): PushTokens
}
