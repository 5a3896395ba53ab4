// React Native stand-in (React Native cannot run on the JVM): the autolinked package list, which
// is empty because no autolinked native library is part of this build.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
