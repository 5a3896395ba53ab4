// React Native stand-in (React Native cannot run on the JVM): an application that owns a host.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
