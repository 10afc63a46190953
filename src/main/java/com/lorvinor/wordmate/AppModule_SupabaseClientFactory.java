/*
 * Builds a SupabaseClient: get fetches the SupabaseConfig from its provider and hands it to
 * AppModule's supabaseClient method. This factory keeps no client of its own, so each get call
 * asks the module for one again.
 */
package com.lorvinor.wordmate;

import com.lorvinor.wordmate.domain.SupabaseConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class AppModule_SupabaseClientFactory implements Factory<SupabaseClient> {
  private final Provider<SupabaseConfig> configProvider;

  private AppModule_SupabaseClientFactory(Provider<SupabaseConfig> configProvider) {
    this.configProvider = configProvider;
  }

  @Override
  public SupabaseClient get() {
    return supabaseClient(configProvider.get());
  }

  public static AppModule_SupabaseClientFactory create(Provider<SupabaseConfig> configProvider) {
    return new AppModule_SupabaseClientFactory(configProvider);
  }

  /**
   * Static entry point that works without a factory instance. A null client from the module throws
   * an exception rather than being returned.
   */
  public static SupabaseClient supabaseClient(SupabaseConfig config) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.supabaseClient(config));
  }
}
