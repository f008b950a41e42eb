/*
 * Sealed model of the parsed JSON tree: one subclass per JSON kind wraps its Kotlin value, numbers
 * are BigDecimal, and Null is a single shared object.
 */
package com.lorrenor.json

import java.math.BigDecimal

sealed class JsonDatum<T : Any?>(val value: T) {
   /**
    * kotlin.String is spelled out because the nested String class shadows it here.
    */
   override fun toString(): kotlin.String {
      return value.toString()
   }

   class Number(value: BigDecimal) : JsonDatum<BigDecimal>(value)
   class String(value: kotlin.String) : JsonDatum<kotlin.String>(value)
   class Boolean(value: kotlin.Boolean) : JsonDatum<kotlin.Boolean>(value)
   class List(value: kotlin.collections.List<JsonDatum<*>>) : JsonDatum<kotlin.collections.List<JsonDatum<*>>>(value)
   class Map(value: kotlin.collections.Map<kotlin.String, JsonDatum<*>>) : JsonDatum<kotlin.collections.Map<kotlin.String, JsonDatum<*>>>(value)
   object Null : JsonDatum<Nothing?>(null)
}
