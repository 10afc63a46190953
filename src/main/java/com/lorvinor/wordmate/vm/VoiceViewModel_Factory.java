/*
 * Dagger factory for VoiceViewModel: create() stores a VoiceService provider and a Context
 * provider, and each get() fetches one value from each and passes them to newInstance for
 * construction.
 */
package com.lorvinor.wordmate.vm;

import android.content.Context;

import com.lorvinor.wordmate.domain.VoiceService;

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
public final class VoiceViewModel_Factory implements Factory<VoiceViewModel> {
  private final Provider<VoiceService> serviceProvider;

  private final Provider<Context> contextProvider;

  private VoiceViewModel_Factory(Provider<VoiceService> serviceProvider,
      Provider<Context> contextProvider) {
    this.serviceProvider = serviceProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public VoiceViewModel get() {
    // The service is requested before the Context because arguments are evaluated left to right. A
    // new view model results from every call.
    return newInstance(serviceProvider.get(), contextProvider.get());
  }

  public static VoiceViewModel_Factory create(Provider<VoiceService> serviceProvider,
      Provider<Context> contextProvider) {
    return new VoiceViewModel_Factory(serviceProvider, contextProvider);
  }

  // Static entry point for building the view model from a service and Context already in hand,
  // without providers.
  public static VoiceViewModel newInstance(VoiceService service, Context ctx) {
    return new VoiceViewModel(service, ctx);
  }
}
