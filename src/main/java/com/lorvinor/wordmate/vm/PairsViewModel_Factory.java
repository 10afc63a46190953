/*
 * Dagger factory for PairsViewModel: create() wraps a single PairsService provider, and each get()
 * draws a service from it and hands it to newInstance to construct the view model.
 */
package com.lorvinor.wordmate.vm;

import com.lorvinor.wordmate.domain.PairsService;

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
public final class PairsViewModel_Factory implements Factory<PairsViewModel> {
  private final Provider<PairsService> serviceProvider;

  private PairsViewModel_Factory(Provider<PairsService> serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public PairsViewModel get() {
    // A new view model on every call. The service instance is whatever the provider yields at that
    // moment.
    return newInstance(serviceProvider.get());
  }

  public static PairsViewModel_Factory create(Provider<PairsService> serviceProvider) {
    return new PairsViewModel_Factory(serviceProvider);
  }

  public static PairsViewModel newInstance(PairsService service) {
    return new PairsViewModel(service);
  }
}
