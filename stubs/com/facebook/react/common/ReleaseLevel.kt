// React Native stand-in (React Native cannot run on the JVM): the release levels of its features.
package com.facebook.react.common

enum class ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE,
}
