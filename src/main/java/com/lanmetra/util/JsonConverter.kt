/*
 * Turns Gson trees into React Native bridge values by walking them recursively. toWritableMap and
 * toWritableArray call each other for nested objects and arrays, and they hand leaf values to
 * putPrimitive or pushPrimitive, which pick the typed put or push by the primitive's kind.
 * toBundle reuses toWritableMap and lets Arguments.toBundle produce the Android Bundle.
 * destroyQuietly stands apart: it tears down a React delegate and swallows anything thrown.
 */
package com.lanmetra.util

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Converts Gson JSON objects into React Native writable maps, arrays and bundles.
 */
internal abstract class JsonConverter {

    // region functions
    companion object {

        fun toBundle(json: JsonObject): Bundle? {
            // The whole object, nesting included, is converted to a WritableMap before the Bundle
            // is made.
            val map = toWritableMap(json)
            val result: Bundle? = Arguments.toBundle(map)
            return result
        }

        fun toWritableMap(jsonObject: JsonObject): WritableMap {
            val map: WritableMap = WritableNativeMap()
            // Keys are copied in keySet order. A JSON null becomes an explicit null entry rather
            // than a missing key.
            for (key in jsonObject.keySet()) {
                val value = jsonObject[key]
                if (value is JsonObject) {
                    val converted = toWritableMap(value)
                    map.putMap(key, converted)
                } else if (value is JsonArray) {
                    val converted = toWritableArray(value)
                    map.putArray(key, converted)
                } else if (value is JsonPrimitive) {
                    putPrimitive(map, key, value)
                } else if (value is JsonNull) {
                    map.putNull(key)
                }
            }
            return map
        }

        private fun toWritableArray(array: JsonArray): WritableArray {
            val nativeArray: WritableArray = WritableNativeArray()
            // Elements are pushed in index order, so positions in the output match the JSON array.
            for (i in 0 until array.size()) {
                val value = array[i]
                if (value is JsonObject) {
                    val converted = toWritableMap(value)
                    nativeArray.pushMap(converted)
                } else if (value is JsonArray) {
                    val converted = toWritableArray(value)
                    nativeArray.pushArray(converted)
                } else if (value is JsonPrimitive) {
                    pushPrimitive(nativeArray, value)
                } else if (value is JsonNull) {
                    nativeArray.pushNull()
                }
            }
            return nativeArray
        }

        private fun putPrimitive(map: WritableMap, key: String, value: JsonPrimitive) {
            if (value.isBoolean) {
                map.putBoolean(key, value.asBoolean)
            } else if (value.isNumber) {
                val num = value.asNumber
                if (num is Int) {
                    map.putInt(key, num.toInt())
                } else {
                    map.putDouble(key, num.toDouble())
                }
            } else if (value.isString) {
                map.putString(key, value.asString)
            } else {
                map.putString(key, value.toString())
            }
        }

        private fun pushPrimitive(nativeArray: WritableArray, value: JsonPrimitive) {
            // Same branching as putPrimitive, with push instead of put, so arrays and maps treat
            // leaf values alike.
            if (value.isBoolean) {
                nativeArray.pushBoolean(value.asBoolean)
            } else if (value.isNumber) {
                val num = value.asNumber
                if (num is Int) {
                    nativeArray.pushInt(num.toInt())
                } else {
                    nativeArray.pushDouble(num.toDouble())
                }
            } else if (value.isString) {
                nativeArray.pushString(value.asString)
            } else {
                nativeArray.pushString(value.toString())
            }
        }

        fun destroyQuietly(target: com.facebook.react.ReactDelegate?) {
            try {
                // A null target makes this a no-op. Both Exception and Error are caught, so
                // teardown failures never reach the caller.
                target?.onHostDestroy()
            } catch (e: Exception) {
                // Ignore errors for this
            } catch (e: Error) {
                // Ignore errors for this
            }
        }
    }
    // endregion
}
