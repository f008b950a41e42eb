/*
 * Wraps a datum converter so JSON null gives Kotlin null, while other datums go to the wrapped
 * converter.
 */
package com.lorrenor.json

/**
 * [JsonDatum.Null]の場合に、例外を発生させず`null`を返すようにラップする。
 */
val <T> ((JsonDatum<*>)-> T).orNull: (JsonDatum<*>)-> T?
   get() {
      val toT = this
      return {
         when (it) {
            is JsonDatum.Null -> null
            else -> toT(it)
         }
      }
   }
