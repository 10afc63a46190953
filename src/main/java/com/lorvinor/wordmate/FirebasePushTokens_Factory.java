/*
 * Creates a FirebasePushTokens from a Context. The create method wraps a Context provider for use
 * through get, while newInstance builds the object directly when a Context is already at hand.
 */
package com.lorvinor.wordmate;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FirebasePushTokens_Factory implements Factory<FirebasePushTokens> {
  private final Provider<Context> contextProvider;

  private FirebasePushTokens_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FirebasePushTokens get() {
    // Nothing is cached, so each get call constructs a separate FirebasePushTokens.
    return newInstance(contextProvider.get());
  }

  public static FirebasePushTokens_Factory create(Provider<Context> contextProvider) {
    return new FirebasePushTokens_Factory(contextProvider);
  }

  public static FirebasePushTokens newInstance(Context context) {
    return new FirebasePushTokens(context);
  }
}
