/*
 * Checks parseJson, which reads JSON text from a Reader and hands the resulting JsonDatum tree to
 * a converter that turns it into Kotlin values. Converters are built by composing scalar ones with
 * list, map, orNull and instance. The tests then check the values produced, the range limits and
 * the inputs that must be refused. Both malformed syntax and converter mismatches are expected to
 * surface as JsonParseException.
 */
package com.lorrenor.json

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.math.BigDecimal
import java.math.BigInteger

class JsonTest {
   /**
    * The identity converter { it } returns the raw JsonDatum tree, so structural tests can inspect
    * it directly.
    */
   private fun <T> parse(json: String, converter: (JsonDatum<*>)-> T): T = parseJson(StringReader(json), converter)

   /**
    * The JSON text doubles as the assertion message, so a failing case names its input; the
    * exception is returned so callers can check its message.
    */
   private fun rejects(json: String, converter: (JsonDatum<*>)-> Any?): IOException =
      assertThrows<JsonParseException>(json) { parse(json, converter) }

   @Test
   fun parsesTextIntoTree() {
      val tree = parse("""{"a":[-1,0.5,2e3,"s",true,false,null],"o":{}}""") { it } as JsonDatum.Map
      val a = tree.value.getValue("a") as JsonDatum.List
      assertEquals(listOf(BigDecimal("-1"), BigDecimal("0.5"), BigDecimal("2e3")),
         a.value.take(3).map { (it as JsonDatum.Number).value })
      assertEquals("s", (a.value[3] as JsonDatum.String).value)
      assertEquals(true, (a.value[4] as JsonDatum.Boolean).value)
      assertEquals(false, (a.value[5] as JsonDatum.Boolean).value)
      assertEquals(JsonDatum.Null, a.value[6])
      assertEquals(emptyMap<String, JsonDatum<*>>(), (tree.value.getValue("o") as JsonDatum.Map).value)
   }

   @Test
   fun readsEscapesWhiteSpaceAnyReaderAndLastDuplicateKey() {
      assertEquals("\"\\/\b\u000C\n\r\t'A\u00e9", parse(""""\"\\\/\b\f\n\r\t\'\u0041\u00E9"""", string))

      val json = " \t\r\n         {  \"k\"  :\n[ 1 ,\t2 ] ,  \"n\" : null }          \n"
      val expected = mapOf("k" to listOf(1, 2), "n" to null)
      assertEquals(expected, parse(json, map(list(int).orNull)))
      // InputStreamReader does not support mark/reset, so this checks that parsing works without
      // that kind of lookahead.
      val unmarkable = InputStreamReader(ByteArrayInputStream(json.toByteArray()))
      assertEquals(expected, parseJson(unmarkable, map(list(int).orNull)))

      // With a repeated key, the later value replaces the earlier one.
      assertEquals(mapOf("k" to 2), parse("""{"k":1,"k":2}""", map(int)))
   }

   @Test
   fun integerConvertersKeepTheirRangesAndCutFractions() {
      // Fractions are truncated toward zero (1.9 gives 1, -1.9 gives -1), and 127.00 still fits in
      // a byte.
      assertEquals(listOf<Byte>(-128, 127, 1, -1, 127), parse("[-128, 127, 1.9, -1.9, 127.00]", list(byte)))
      assertEquals(listOf<Short>(-32768, 32767), parse("[-32768, 32767]", list(short)))
      assertEquals(listOf(Int.MIN_VALUE, Int.MAX_VALUE), parse("[-2147483648, 2147483647]", list(int)))
      assertEquals(listOf(Long.MIN_VALUE, Long.MAX_VALUE),
         parse("[-9223372036854775808, 9223372036854775807]", list(long)))
      // -2.7 gives -2, not -3, which shows truncation rather than flooring.
      assertEquals(listOf(BigInteger("-2"), BigInteger("99999999999999999999")),
         parse("[-2.7, 99999999999999999999]", list(bigInteger)))

      // Each value lies one past the type's bound, or well past it as with 300, and must be
      // refused rather than wrapped.
      listOf("-129" to byte, "128" to byte, "300" to byte, "-32769" to short, "32768" to short,
         "-2147483649" to int, "2147483648" to int,
         "-9223372036854775809" to long, "9223372036854775808" to long)
         .forEach { (json, converter) -> rejects(json, converter) }
      listOf(byte, short, int, long, bigInteger).forEach { rejects("\"1\"", it) }
   }

   @Test
   fun decimalConvertersKeepTheirRangesAndScale() {
      // The long integer is the exact value of Float.MAX_VALUE; 3.5e38 exceeds it and must be
      // refused, not turned into infinity.
      assertEquals(listOf(-Float.MAX_VALUE, 0.5f, Float.MAX_VALUE),
         parse("[-340282346638528859811704183484516925440, 0.5, 340282346638528859811704183484516925440]", list(float)))
      assertEquals(listOf(-Double.MAX_VALUE, 0.1, Double.MAX_VALUE),
         parse("[-1.7976931348623157e308, 0.1, 1.7976931348623157e308]", list(double)))
      // Scale is kept: trailing zeros survive, so the result is 1.2300, not 1.23.
      assertEquals("1.2300", parse("1.2300", bigDecimal).toString())

      listOf("3.5e38" to float, "-3.5e38" to float, "1e309" to double, "-1e309" to double)
         .forEach { (json, converter) -> rejects(json, converter) }
      listOf(float, double, bigDecimal).forEach { rejects("true", it) }
   }

   @Test
   fun stringAndBooleanTakeOnlyTheirOwnType() {
      assertEquals("1", parse("\"1\"", string))
      assertEquals(listOf(true, false), parse("[true, false]", list(boolean)))
      listOf("1", "true", "null").forEach { rejects(it, string) }
      listOf("\"true\"", "1", "null").forEach { rejects(it, boolean) }
   }

   @Test
   fun listAndMapConvertEveryElement() {
      assertEquals(listOf(listOf(1, 2), listOf(), listOf(3)), parse("[[1, 2], [], [3]]", list(list(int))))
      assertEquals(mapOf("a" to 1, "b" to 2), parse("""{"a": 1, "b": 2}""", map(int)))
      rejects("[1, \"2\"]", list(int))
      // A container of the wrong shape is refused even when its contents would convert.
      rejects("""{"a": 1}""", list(int))
      rejects("""{"a": "1"}""", map(int))
      rejects("[1]", map(int))
   }

   data class Point(val x: Int, val y: Int, val label: String)

   @Test
   fun instanceReadsKeysWithAndWithoutDefault() {
      val point = instance { Point(it.get("x", int), it.get("y", int, -1), it.get("label", string, "none")) }
      assertEquals(Point(1, 2, "p"), parse("""{"x": 1, "y": 2, "label": "p"}""", point))
      /**
       * The default is used both for the missing "y" and for "label", whose value 3 is not a
       * string.
       */
      assertEquals(Point(1, -1, "none"), parse("""{"x": 1, "label": 3}""", point))
      /**
       * A key read without a default must be present.
       */
      rejects("""{"y": 2}""", point)
      rejects("[1, 2]", point)
   }

   @Test
   fun orNullGivesNullOnlyForJsonNull() {
      assertEquals(listOf(null, 1), parse("[null, 1]", list(int.orNull)))
      // orNull only intercepts JSON null; other values still go through int, so a string fails.
      rejects("\"1\"", int.orNull)
   }

   @Test
   fun malformedInputThrowsJsonParseException() {
      listOf("", "   ", "tru", "nul", "[1,]", "[1 2]", "{\"a\" 1}", "{\"a\":1 \"b\":2}", "\"abc", "\"a\nb\"",
         "\"\\x\"", "\"\\u12G4\"", "{1: 2}", "[1", "-", "x",
         "1 2", "[1]]", "{\"a\":1} x")
         .forEach { rejects(it) { it } }
      // 100000 unclosed brackets must yield the depth-limit message, so depth is checked before
      // the missing closers are noticed.
      assertEquals("JSON nesting too deep", rejects("[".repeat(100000)) { it }.message)
   }
}
