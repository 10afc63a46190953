/*
 * Builds FileReviewStoreFactory objects for Dagger: get() asks the held Context provider for a
 * value on every call and passes it to newInstance, so each call returns a new factory built from
 * the Context the provider supplies at that moment.
 */
package com.lorvinor.wordmate.vm;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class FileReviewStoreFactory_Factory implements Factory<FileReviewStoreFactory> {
  private final Provider<Context> contextProvider;

  private FileReviewStoreFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FileReviewStoreFactory get() {
    return newInstance(contextProvider.get());
  }

  public static FileReviewStoreFactory_Factory create(Provider<Context> contextProvider) {
    return new FileReviewStoreFactory_Factory(contextProvider);
  }

  public static FileReviewStoreFactory newInstance(Context context) {
    return new FileReviewStoreFactory(context);
  }
}
