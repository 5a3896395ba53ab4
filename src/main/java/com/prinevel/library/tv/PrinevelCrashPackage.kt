/*
 * Supplies the native module that exposes crash records and file hashing to JavaScript;
 * MainApplication adds it to the React host's package list alongside the other app-local packages.
 */
package com.prinevel.library.tv

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers PrinevelCrashModule with React Native and adds no view managers.
 */
class PrinevelCrashPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(PrinevelCrashModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
