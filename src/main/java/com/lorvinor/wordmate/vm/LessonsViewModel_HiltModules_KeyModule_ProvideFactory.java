/*
 * Supplies the constant true from LessonsViewModel_HiltModules.KeyModule as a Dagger Boolean
 * factory. The factory holds no state, so one shared instance serves every caller.
 */
package com.lorvinor.wordmate.vm;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class LessonsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LessonsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LessonsViewModel_HiltModules.KeyModule.provide();
  }

  // The holder class delays creating the single instance until create() first reads it. The JVM's
  // class-initialization guarantee means concurrent first calls still see one instance.
  private static final class InstanceHolder {
    static final LessonsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LessonsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
