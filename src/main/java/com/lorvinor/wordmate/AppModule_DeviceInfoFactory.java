/*
 * Supplies a DeviceInfo by taking a Context from its provider and passing it to AppModule's
 * deviceInfo method. Nothing is cached here, so each get call asks the module again.
 */
package com.lorvinor.wordmate;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_DeviceInfoFactory implements Factory<DeviceInfo> {
  private final Provider<Context> contextProvider;

  private AppModule_DeviceInfoFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceInfo get() {
    return deviceInfo(contextProvider.get());
  }

  public static AppModule_DeviceInfoFactory create(Provider<Context> contextProvider) {
    return new AppModule_DeviceInfoFactory(contextProvider);
  }

  public static DeviceInfo deviceInfo(Context context) {
    // A null result from the module throws here instead of reaching the classes that depend on
    // DeviceInfo.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.deviceInfo(context));
  }
}
