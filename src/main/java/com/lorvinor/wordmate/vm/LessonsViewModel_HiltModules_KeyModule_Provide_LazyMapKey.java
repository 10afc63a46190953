/*
 * Holds the LessonsViewModel class name that stands in for the KeyModule map key.
 */
package com.lorvinor.wordmate.vm;

public final class LessonsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LessonsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lorvinor.wordmate.vm.LessonsViewModel";
}
