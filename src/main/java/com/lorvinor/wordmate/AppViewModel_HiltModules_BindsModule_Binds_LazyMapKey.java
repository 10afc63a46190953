/*
 * Stores AppViewModel's fully qualified name as the lazy key for the binds entry.
 */
package com.lorvinor.wordmate;

public final class AppViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.lorvinor.wordmate.AppViewModel";

  static AppViewModel keepFieldType;
}
