/*
 * Supplies the constant true from StudyViewModel_HiltModules.KeyModule as a Dagger Boolean
 * factory. Since it keeps no state, create() returns one shared instance.
 */
package com.lorvinor.wordmate.vm;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class StudyViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StudyViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StudyViewModel_HiltModules.KeyModule.provide();
  }

  // Lazy holder: JVM class initialization creates the instance once, on the first create() call,
  // even when several threads call at the same time.
  private static final class InstanceHolder {
    static final StudyViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StudyViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
