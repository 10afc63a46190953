/*
 * Hands out the SupabaseConfig from AppModule, which needs no inputs, so one shared factory
 * instance serves every caller.
 */
package com.lorvinor.wordmate;

import com.lorvinor.wordmate.domain.SupabaseConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_SupabaseConfigFactory implements Factory<SupabaseConfig> {
  @Override
  public SupabaseConfig get() {
    return supabaseConfig();
  }

  public static AppModule_SupabaseConfigFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SupabaseConfig supabaseConfig() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.supabaseConfig());
  }

  /**
   * The shared factory is created only when this holder is first touched, which only create does,
   * and class initialisation makes that creation thread-safe.
   */
  private static final class InstanceHolder {
    static final AppModule_SupabaseConfigFactory INSTANCE = new AppModule_SupabaseConfigFactory();
  }
}
