/*
 * Stores AppViewModel's fully qualified name as the lazy key for the key-module entry.
 */
package com.lorvinor.wordmate;

public final class AppViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.lorvinor.wordmate.AppViewModel";

  static AppViewModel keepFieldType;
}
