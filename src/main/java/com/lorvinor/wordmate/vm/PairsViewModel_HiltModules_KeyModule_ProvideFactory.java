/*
 * Supplies the constant true from PairsViewModel_HiltModules.KeyModule as a Dagger Boolean
 * factory. Because the factory has no fields, create() hands out one shared instance.
 */
package com.lorvinor.wordmate.vm;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PairsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PairsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PairsViewModel_HiltModules.KeyModule.provide();
  }

  // The instance is created when create() first reads this class. JVM class initialization runs
  // once, so concurrent first calls still get the same object.
  private static final class InstanceHolder {
    static final PairsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PairsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
