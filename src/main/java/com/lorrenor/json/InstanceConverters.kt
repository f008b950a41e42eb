/*
 * Helpers for building objects from a JSON object's key-to-datum map: get runs a converter on one
 * field and fails on a missing key, and instance lifts a map-based builder into a datum converter.
 */
package com.lorrenor.json

/**
 * [Map]の内容での変換を行うためのヘルパ
 */
@Throws(JsonParseException::class)
fun <T> Map<String, JsonDatum<*>>.get(key: String, converter: (JsonDatum<*>)-> T): T {
   val datum = this[key] ?: throw JsonParseException()
   return converter(datum)
}

/**
 * [Map]の内容での変換を行うためのヘルパ
 *
 * 変換に成功すればその結果、[JsonParseException]が発生した場合は[default]を返す。
 */
fun <T> Map<String, JsonDatum<*>>.get(key: String, converter: (JsonDatum<*>)-> T, default: T): T {
   return try {
      this.get(key, converter)
   } catch (e: JsonParseException) {
      // This also catches failures thrown by the converter, not just missing keys.
      default
   }
}

/**
 * [JsonDatum.Map]のオブジェクトから、任意のクラスのインスタンスを生成する
 *
 * 変換に成功すればその結果を返し、[JsonDatum.Map]でなければ[JsonParseException]を投げる。
 */
fun <T> instance(mapConverter: (Map<String, JsonDatum<*>>)-> T): (JsonDatum<*>)-> T = {
   when (it) {
      is JsonDatum.Map -> mapConverter(it.value)
      else -> throw JsonParseException()
   }
}
