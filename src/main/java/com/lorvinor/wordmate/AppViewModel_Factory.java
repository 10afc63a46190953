/*
 * Assembles an AppViewModel from five dependencies: account service, device info, words service,
 * Supabase config and push tokens. The providers are stored as given and read only when get runs,
 * so each get builds a new view model and asks every provider again. The arguments to create and
 * newInstance are passed by position, so their order must match the AppViewModel constructor.
 */
package com.lorvinor.wordmate;

import com.lorvinor.wordmate.domain.AccountService;
import com.lorvinor.wordmate.domain.SupabaseConfig;
import com.lorvinor.wordmate.domain.WordsService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppViewModel_Factory implements Factory<AppViewModel> {
  private final Provider<AccountService> serviceProvider;

  private final Provider<DeviceInfo> deviceProvider;

  private final Provider<WordsService> wordsProvider;

  private final Provider<SupabaseConfig> configProvider;

  private final Provider<PushTokens> pushProvider;

  private AppViewModel_Factory(Provider<AccountService> serviceProvider,
      Provider<DeviceInfo> deviceProvider, Provider<WordsService> wordsProvider,
      Provider<SupabaseConfig> configProvider, Provider<PushTokens> pushProvider) {
    this.serviceProvider = serviceProvider;
    this.deviceProvider = deviceProvider;
    this.wordsProvider = wordsProvider;
    this.configProvider = configProvider;
    this.pushProvider = pushProvider;
  }

  @Override
  public AppViewModel get() {
    // Providers are read left to right. If any one of them throws, the exception propagates and no
    // view model is built.
    return newInstance(serviceProvider.get(), deviceProvider.get(), wordsProvider.get(), configProvider.get(), pushProvider.get());
  }

  public static AppViewModel_Factory create(Provider<AccountService> serviceProvider,
      Provider<DeviceInfo> deviceProvider, Provider<WordsService> wordsProvider,
      Provider<SupabaseConfig> configProvider, Provider<PushTokens> pushProvider) {
    return new AppViewModel_Factory(serviceProvider, deviceProvider, wordsProvider, configProvider, pushProvider);
  }

  /**
   * Builds the view model directly from values the caller already holds, without going through any
   * provider.
   */
  public static AppViewModel newInstance(AccountService service, DeviceInfo device,
      WordsService words, SupabaseConfig config, PushTokens push) {
    return new AppViewModel(service, device, words, config, push);
  }
}
