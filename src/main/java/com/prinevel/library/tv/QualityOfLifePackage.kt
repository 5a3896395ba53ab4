package com.prinevel.library.tv

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class QualityOfLifePackage : ReactPackage {
  /**
   * The module is exposed to JS as "PrinevelQualityOfLife". This package contributes no view
   * managers.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(QualityOfLifeModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
