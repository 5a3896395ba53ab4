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

  fun putBoolean(key: String, value: Boolean) = map.put(key, value).let {}

  fun putInt(key: String, value: Int) = map.put(key, value).let {}

  fun putDouble(key: String, value: Double) = map.put(key, value).let {}

  fun putString(key: String, value: String?) = map.put(key, value).let {}

  fun toHashMap(): HashMap<String, Any?> = HashMap(map)
}

class WritableArray {
  private val list = ArrayList<Any?>()

  fun pushMap(value: WritableMap?) = list.add(value).let {}

  fun toArrayList(): ArrayList<Any?> = ArrayList(list)
}
