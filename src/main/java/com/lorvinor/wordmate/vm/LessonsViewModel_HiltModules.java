/*
 * Registers LessonsViewModel with Hilt. BindsModule adds the injected instance to a ViewModel map
 * under a lazy class key. KeyModule adds a constant true entry under the same class key to a
 * Boolean map.
 */
package com.lorvinor.wordmate.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LessonsViewModel_HiltModules {
  private LessonsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LessonsViewModel.class)
    public abstract ViewModel binds(LessonsViewModel vmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LessonsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
