/*
 * Declares the hook that fills MainActivity's injected members.
 */
package com.lorvinor.wordmate;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
