/*
 * Dagger factory for StudyViewModel: create() stores providers for WordsService, StudyService and
 * ReviewStoreFactory, and every get() resolves all three and constructs the view model through
 * newInstance.
 */
package com.lorvinor.wordmate.vm;

import com.lorvinor.wordmate.domain.StudyService;
import com.lorvinor.wordmate.domain.WordsService;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class StudyViewModel_Factory implements Factory<StudyViewModel> {
  private final Provider<WordsService> wordsProvider;

  private final Provider<StudyService> studyProvider;

  private final Provider<ReviewStoreFactory> storesProvider;

  private StudyViewModel_Factory(Provider<WordsService> wordsProvider,
      Provider<StudyService> studyProvider, Provider<ReviewStoreFactory> storesProvider) {
    this.wordsProvider = wordsProvider;
    this.studyProvider = studyProvider;
    this.storesProvider = storesProvider;
  }

  @Override
  public StudyViewModel get() {
    // Arguments are evaluated left to right, so words, study and stores are requested in that
    // order. An exception from any provider aborts construction before the view model exists.
    return newInstance(wordsProvider.get(), studyProvider.get(), storesProvider.get());
  }

  public static StudyViewModel_Factory create(Provider<WordsService> wordsProvider,
      Provider<StudyService> studyProvider, Provider<ReviewStoreFactory> storesProvider) {
    return new StudyViewModel_Factory(wordsProvider, studyProvider, storesProvider);
  }

  // Takes a ReviewStoreFactory rather than a store, so the view model receives a factory from
  // which it can obtain stores itself.
  public static StudyViewModel newInstance(WordsService words, StudyService study,
      ReviewStoreFactory stores) {
    return new StudyViewModel(words, study, stores);
  }
}
