/*
 * Static entry points for the process-wide Koin container held by GlobalContext. startKoin
 * registers a new application globally before configuring it. The load and unload helpers forward
 * modules to the current global instance, so they depend on startKoin having run.
 */
package org.koin.core.context;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.koin.core.KoinApplication;
import org.koin.core.module.Module;

/**
 * Kotlin Koin extension to handle KoinContext
 */
public final class GlobalContextKt {
   public static final void stopKoin() {
      GlobalContext.stop();
   }

   public static final void loadKoinModules(Module module) {
      // Wraps the single module in a one-element list so both overloads take the same path.
      GlobalContext.get().modules(CollectionsKt.listOf(module));
   }

   public static final void loadKoinModules(List<Module> modules) {
      GlobalContext.get().modules(modules);
   }

   public static final void unloadKoinModules(Module module) {
      GlobalContext.get().unloadModules(CollectionsKt.listOf(module));
   }

   public static final void unloadKoinModules(List<Module> modules) {
      GlobalContext.get().unloadModules(modules);
   }

   /**
    * Start Koin in global context, with provided koin configuration
    * @param declaration - Koin application configuration
    */
   public static final KoinApplication startKoin(Function1<? super KoinApplication, Unit> declaration) {
      KoinApplication koinApplication = KoinApplication.Companion.create();
      GlobalContext.start(koinApplication);
      declaration.invoke(koinApplication);
      // Eager instances are built only after the declaration has added its modules, so they can be
      // resolved from them.
      koinApplication.createEagerInstances();
      return koinApplication;
   }
}
