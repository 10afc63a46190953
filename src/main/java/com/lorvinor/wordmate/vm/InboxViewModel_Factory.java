/*
 * Dagger factory for InboxViewModel: create() stores three providers, and every get() asks each of
 * them for a value and passes the three results to newInstance, which calls the view model
 * constructor directly.
 */
package com.lorvinor.wordmate.vm;

import com.lorvinor.wordmate.domain.InboxService;
import com.lorvinor.wordmate.domain.VoiceService;
import com.lorvinor.wordmate.domain.WordsService;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class InboxViewModel_Factory implements Factory<InboxViewModel> {
  private final Provider<InboxService> inboxProvider;

  private final Provider<WordsService> wordsProvider;

  private final Provider<VoiceService> voiceProvider;

  private InboxViewModel_Factory(Provider<InboxService> inboxProvider,
      Provider<WordsService> wordsProvider, Provider<VoiceService> voiceProvider) {
    this.inboxProvider = inboxProvider;
    this.wordsProvider = wordsProvider;
    this.voiceProvider = voiceProvider;
  }

  @Override
  public InboxViewModel get() {
    // Java evaluates arguments left to right, so the providers are asked in constructor order:
    // inbox, then words, then voice. If one of them throws, no view model is built and the
    // exception reaches the caller.
    return newInstance(inboxProvider.get(), wordsProvider.get(), voiceProvider.get());
  }

  public static InboxViewModel_Factory create(Provider<InboxService> inboxProvider,
      Provider<WordsService> wordsProvider, Provider<VoiceService> voiceProvider) {
    return new InboxViewModel_Factory(inboxProvider, wordsProvider, voiceProvider);
  }

  // Static, so code that already holds the three services can build a view model without wrapping
  // them in providers first.
  public static InboxViewModel newInstance(InboxService inbox, WordsService words,
      VoiceService voice) {
    return new InboxViewModel(inbox, words, voice);
  }
}
