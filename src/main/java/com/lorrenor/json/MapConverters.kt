/*
 * Builds a converter that turns a JsonDatum.Map into a plain map with every value converted, and
 * rejects any other datum.
 */
package com.lorrenor.json

/**
 * [JsonDatum.Map]から、任意のクラスの連想配列を生成する
 */
fun <V> map(valueConverter: (JsonDatum<*>)-> V): (JsonDatum<*>)-> Map<String, V> {
   return {
      when (it) {
         is JsonDatum.Map -> it.value
            .map { it.key to valueConverter(it.value) }
            .toMap()

         else -> throw JsonParseException()
      }
   }
}
