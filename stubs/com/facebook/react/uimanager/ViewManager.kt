// React Native stand-in (React Native cannot run on the JVM): a native view type for JS.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
