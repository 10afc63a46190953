/*
 * Holds the VoiceViewModel class name that stands in for the BindsModule map key.
 */
package com.lorvinor.wordmate.vm;

public final class VoiceViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static VoiceViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lorvinor.wordmate.vm.VoiceViewModel";
}
