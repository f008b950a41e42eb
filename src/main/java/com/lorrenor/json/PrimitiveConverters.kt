/*
 * Converter functions that turn a parsed JsonDatum into a Kotlin or Java value. Each checks the
 * datum's subtype and, for fixed-size numbers, compares the BigDecimal value against the target
 * type's bounds before narrowing. Any mismatch throws JsonParseException.
 */
package com.lorrenor.json

import java.math.BigDecimal
import java.math.BigInteger

/**
 * * (-inf..inf) - (-128..127) => [JsonParseException]
 */
val byte: (JsonDatum<*>) -> Byte = { datum ->
   if (datum is JsonDatum.Number && datum.value in BYTE_MIN..BYTE_MAX) {
      // Values inside the range keep only their integer part, so 3.9 becomes 3, while 127.4 fails
      // the range check.
      datum.value.toByte()
   } else {
      // Both a non-number datum and an out-of-range number end here, with no message telling them
      // apart.
      throw JsonParseException()
   }
}

/**
 * Widened to Int first because Kotlin's toBigDecimal extension exists for Int but not for Byte.
 */
private val BYTE_MIN = Byte.MIN_VALUE.toInt().toBigDecimal()
private val BYTE_MAX = Byte.MAX_VALUE.toInt().toBigDecimal()

/**
 * * (-inf..inf) - (-32768..32767) => [JsonParseException]
 */
val short: (JsonDatum<*>) -> Short = { datum ->
   if (datum is JsonDatum.Number && datum.value in SHORT_MIN..SHORT_MAX) {
      datum.value.toShort()
   } else {
      throw JsonParseException()
   }
}

/**
 * Widened to Int for the same reason as the byte bounds.
 */
private val SHORT_MIN = Short.MIN_VALUE.toInt().toBigDecimal()
private val SHORT_MAX = Short.MAX_VALUE.toInt().toBigDecimal()

/**
 * * (-inf..inf) - (-2147483648..2147483647) => [JsonParseException]
 */
val int: (JsonDatum<*>) -> Int = { datum ->
   if (datum is JsonDatum.Number && datum.value in INT_MIN..INT_MAX) {
      datum.value.toInt()
   } else {
      throw JsonParseException()
   }
}

private val INT_MIN = Int.MIN_VALUE.toBigDecimal()
private val INT_MAX = Int.MAX_VALUE.toBigDecimal()

/**
 * * (-inf..inf) - (-9223372036854775808..9223372036854775807) => [JsonParseException]
 */
val long: (JsonDatum<*>) -> Long = { datum ->
   if (datum is JsonDatum.Number && datum.value in LONG_MIN..LONG_MAX) {
      datum.value.toLong()
   } else {
      throw JsonParseException()
   }
}

private val LONG_MIN = Long.MIN_VALUE.toBigDecimal()
private val LONG_MAX = Long.MAX_VALUE.toBigDecimal()

/**
 * * (-inf..inf) - (-Float.MAX_VALUE..Float.MAX_VALUE) => [JsonParseException]
 */
val float: (JsonDatum<*>) -> Float = { datum ->
   if (datum is JsonDatum.Number && datum.value in FLOAT_MIN..FLOAT_MAX) {
      datum.value.toFloat()
   } else {
      throw JsonParseException()
   }
}

/**
 * Built from the exact double value of Float.MAX_VALUE, so the bound equals the largest finite
 * float. Values too small for a float still pass and round toward zero.
 */
private val FLOAT_MIN = BigDecimal(-Float.MAX_VALUE.toDouble())
private val FLOAT_MAX = BigDecimal(Float.MAX_VALUE.toDouble())

/**
 * * (-inf..inf) - (-Double.MAX_VALUE..Double.MAX_VALUE) => [JsonParseException]
 */
val double: (JsonDatum<*>) -> Double = { datum ->
   if (datum is JsonDatum.Number && datum.value in DOUBLE_MIN..DOUBLE_MAX) {
      datum.value.toDouble()
   } else {
      throw JsonParseException()
   }
}

private val DOUBLE_MIN = BigDecimal(-Double.MAX_VALUE)
private val DOUBLE_MAX = BigDecimal(Double.MAX_VALUE)

/**
 * non-number => [JsonParseException]
 */
val bigInteger: (JsonDatum<*>) -> BigInteger = { datum ->
   if (datum is JsonDatum.Number) {
      // Any fractional part is dropped, so 2.7 gives 2.
      datum.value.toBigInteger()
   } else {
      throw JsonParseException()
   }
}

/**
 * non-number => [JsonParseException]
 */
val bigDecimal: (JsonDatum<*>) -> BigDecimal = { datum ->
   if (datum is JsonDatum.Number) {
      // Returns the stored BigDecimal as is, keeping its scale.
      datum.value
   } else {
      throw JsonParseException()
   }
}

/**
 * Only string datums pass, and numbers are not turned into text.
 */
val string: (JsonDatum<*>) -> String = { datum ->
   if (datum is JsonDatum.String) {
      datum.value
   } else {
      throw JsonParseException()
   }
}

/**
 * Only boolean datums pass, so the string "true" fails.
 */
val boolean: (JsonDatum<*>) -> Boolean = { datum ->
   if (datum is JsonDatum.Boolean) {
      datum.value
   } else {
      throw JsonParseException()
   }
}
