// React Native stand-in (React Native cannot run on the JVM): the maps and arrays handed to JS,
// kept as plain Java collections.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap() = WritableMap()

  @JvmStatic fun createArray() = WritableArray()

  @JvmStatic fun makeNativeMap(values: Map<String, Any?>) = WritableMap().apply { map.putAll(values) }
}

class WritableMap {
  internal val map = LinkedHashMap<String, Any?>()

  fun putBoolean(key: String, value: Boolean) {
    map[key] = value
  }

  fun putInt(key: String, value: Int) {
    map[key] = value
  }

  fun putDouble(key: String, value: Double) {
    map[key] = value
  }

  fun putString(key: String, value: String?) {
    map[key] = value
  }

  fun toHashMap(): HashMap<String, Any?> = HashMap(map)
}

class WritableArray {
  private val list = ArrayList<Any?>()

  fun pushMap(value: WritableMap?) {
    list += value
  }

  fun toArrayList(): ArrayList<Any?> = ArrayList(list)
}
