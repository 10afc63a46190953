/*
 * Holds the InboxViewModel class name that stands in for the KeyModule map key.
 */
package com.lorvinor.wordmate.vm;

public final class InboxViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static InboxViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lorvinor.wordmate.vm.InboxViewModel";
}
