// React Native stand-in (React Native cannot run on the JVM): a module that JS finds by its name.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun initialize()

  fun invalidate()
}
