/*
 * Supplies the constant true from WordsViewModel_HiltModules.KeyModule as a Dagger Boolean
 * factory. It has no fields, so create() always returns the same shared instance.
 */
package com.lorvinor.wordmate.vm;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class WordsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WordsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WordsViewModel_HiltModules.KeyModule.provide();
  }

  // The instance is made the first time create() reads this class. JVM class initialization runs
  // once, so concurrent first calls share the same object.
  private static final class InstanceHolder {
    static final WordsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WordsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
