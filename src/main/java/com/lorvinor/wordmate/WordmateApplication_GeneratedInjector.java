/*
 * Declares the hook that fills WordmateApplication's injected members.
 */
package com.lorvinor.wordmate;

public interface WordmateApplication_GeneratedInjector {
  void injectWordmateApplication(WordmateApplication wordmateApplication);
}
