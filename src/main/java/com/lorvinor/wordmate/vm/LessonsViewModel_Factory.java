/*
 * Dagger factory for LessonsViewModel: create() keeps one LessonsService provider, and each get()
 * takes a service from it and builds a view model through newInstance.
 */
package com.lorvinor.wordmate.vm;

import com.lorvinor.wordmate.domain.LessonsService;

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
public final class LessonsViewModel_Factory implements Factory<LessonsViewModel> {
  private final Provider<LessonsService> serviceProvider;

  private LessonsViewModel_Factory(Provider<LessonsService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public LessonsViewModel get() {
    // Every call constructs a new view model. The service it receives is whatever the provider
    // returns on that call.
    return newInstance(serviceProvider.get());
  }

  public static LessonsViewModel_Factory create(Provider<LessonsService> serviceProvider) {
    return new LessonsViewModel_Factory(serviceProvider);
  }

  public static LessonsViewModel newInstance(LessonsService service) {
    return new LessonsViewModel(service);
  }
}
