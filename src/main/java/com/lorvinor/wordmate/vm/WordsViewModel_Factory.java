/*
 * Dagger factory for WordsViewModel: create() keeps a WordsService provider, and each get()
 * obtains a service from it and constructs the view model through newInstance.
 */
package com.lorvinor.wordmate.vm;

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
public final class WordsViewModel_Factory implements Factory<WordsViewModel> {
  private final Provider<WordsService> serviceProvider;

  private WordsViewModel_Factory(Provider<WordsService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public WordsViewModel get() {
    // Constructs a new view model per call, using whatever service the provider supplies on that
    // call.
    return newInstance(serviceProvider.get());
  }

  public static WordsViewModel_Factory create(Provider<WordsService> serviceProvider) {
    return new WordsViewModel_Factory(serviceProvider);
  }

  public static WordsViewModel newInstance(WordsService service) {
    return new WordsViewModel(service);
  }
}
