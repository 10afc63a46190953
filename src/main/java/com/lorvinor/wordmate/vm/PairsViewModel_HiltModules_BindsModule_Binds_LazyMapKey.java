/*
 * Holds the PairsViewModel class name that stands in for the BindsModule map key.
 */
package com.lorvinor.wordmate.vm;

public final class PairsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PairsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lorvinor.wordmate.vm.PairsViewModel";
}
