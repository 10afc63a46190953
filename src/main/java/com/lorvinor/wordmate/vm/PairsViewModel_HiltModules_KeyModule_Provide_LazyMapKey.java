/*
 * Holds the PairsViewModel class name that stands in for the KeyModule map key.
 */
package com.lorvinor.wordmate.vm;

public final class PairsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PairsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lorvinor.wordmate.vm.PairsViewModel";
}
