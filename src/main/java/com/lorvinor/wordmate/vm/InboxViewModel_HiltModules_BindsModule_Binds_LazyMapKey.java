/*
 * Holds the InboxViewModel class name that stands in for the BindsModule map key.
 */
package com.lorvinor.wordmate.vm;

public final class InboxViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static InboxViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lorvinor.wordmate.vm.InboxViewModel";
}
