/*
 * Holds the WordsViewModel class name that stands in for the KeyModule map key.
 */
package com.lorvinor.wordmate.vm;

public final class WordsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static WordsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lorvinor.wordmate.vm.WordsViewModel";
}
