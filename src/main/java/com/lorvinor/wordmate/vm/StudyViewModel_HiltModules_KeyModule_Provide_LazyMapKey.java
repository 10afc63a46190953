/*
 * Holds the StudyViewModel class name that stands in for the KeyModule map key.
 */
package com.lorvinor.wordmate.vm;

public final class StudyViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static StudyViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lorvinor.wordmate.vm.StudyViewModel";
}
