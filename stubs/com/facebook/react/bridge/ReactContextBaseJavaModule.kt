// React Native stand-in (React Native cannot run on the JVM): the base of a native module.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null

  override fun initialize() = Unit

  override fun invalidate() = Unit
}
