/*
 * Recursive-descent JSON reader that builds a JsonDatum tree from a character stream and passes it
 * to a caller-supplied converter. parseJson dispatches on the first non-whitespace character to
 * one reader per kind, and lists and maps call back into it for each element. All lookahead uses
 * mark and reset, which the public entry guarantees by buffering. Input errors it detects are
 * raised as JsonParseException.
 */
package com.lorrenor.json

import java.io.BufferedReader
import java.io.IOException
import java.io.Reader
import java.math.BigDecimal

/**
 * These are the characters that end a bare number or literal; -1 is included so that end of stream
 * also stops readToken. They are kept as Ints to compare directly with peek().
 */
private val tokenPart =
   listOf(' ', '\t', '\n', '\r', ',', ':', '[', ']', '{', '}', '"').map { it.toInt() } + -1

private val whiteSpace = listOf(' ', '\t', '\n', '\r')

/**
 * [Reader]をパースして任意のクラスのインスタンスを生成する
 *
 * @param reader JSONを読み込むための[Reader]
 * @param converter パース結果のJSON木からクラスのインスタンスに変換する関数
 */
@Throws(IOException::class)
fun <T> parseJson(reader: Reader, converter: (JsonDatum<*>)-> T): T {
   // The lookahead helpers need mark and reset, so a reader without mark support is wrapped in a
   // BufferedReader.
   return if (reader.markSupported()) {
      converter(parseJsonTree(reader))
   } else {
      converter(parseJsonTree(BufferedReader(reader, 8192)))
   }
}

@Throws(IOException::class)
private fun parseJsonTree(reader: Reader): JsonDatum<*> {
   // Each nesting level recurses through parseJson, so very deep input exhausts the stack; that is
   // reported as a parse error. Anything but whitespace after the value is a parse error too.
   return try {
      parseJson(reader).also {
         skipWhiteSpace(reader)
         if (reader.peek() != -1) throw JsonParseException()
      }
   } catch (e: StackOverflowError) {
      throw JsonParseException("JSON nesting too deep")
   }
}

@Throws(IOException::class)
private fun parseJson(reader: Reader): JsonDatum<*> {
   skipWhiteSpace(reader)

   val firstInt = reader.peek()
   if (firstInt == -1) throw JsonParseException()

   val firstChar = firstInt.toChar()

   return when (firstChar) {
      in '0'..'9' -> readNumber(reader)
      '-' -> readNumber(reader)

      '"' -> readString(reader)

      't' -> readBoolean(reader)
      'f' -> readBoolean(reader)

      '[' -> readList(reader)

      '{' -> readMap(reader)

      'n' -> readNull(reader)

      else -> throw JsonParseException()
   }
}

/**
 * Collects characters up to the next delimiter without consuming it: for 12.5e3] the token is
 * 12.5e3, and the ] stays for the enclosing list.
 */
@Throws(IOException::class, JsonParseException::class)
private fun readToken(reader: Reader): String {
   val token = StringBuilder()

   while (true) {
      if (reader.peek() in tokenPart) break
      token.append(reader.read().toChar())
   }

   return token.toString()
}

@Throws(IOException::class, JsonParseException::class)
private fun readNumber(reader: Reader): JsonDatum.Number {
   try {
      val numStr = readToken(reader)
      // BigDecimal keeps every digit; text it cannot parse, such as 1-2, becomes a parse error
      // below.
      val num = BigDecimal(numStr)
      return JsonDatum.Number(num)
   } catch (e: NumberFormatException) {
      throw JsonParseException()
   }
}

@Throws(IOException::class, JsonParseException::class)
private fun readString(reader: Reader): JsonDatum.String {
   val str = StringBuilder()

   reader.read() // "

   while (true) {
      // End of input before the closing quote is a parse error.
      val c = reader.readOrThrowIfEof()

      when (c) {
         '"' -> break
         '\\' -> when (reader.readOrThrowIfEof()) {
            '"' -> str.append('"')
            '\'' -> str.append('\'')
            '\\' -> str.append('\\')
            '/' -> str.append('/')
            'b' -> str.append('\b')
            'f' -> str.append('\u000C')
            'n' -> str.append('\n')
            'r' -> str.append('\r')
            't' -> str.append('\t')

            'u' -> {
               // Four hex digits give one UTF-16 unit, e.g. 0041 gives 65, which is A; a short
               // read is rejected.
               val buf = CharArray(4)
               if (reader.read(buf) != 4) throw JsonParseException()

               val charInt = try {
                  String(buf).toInt(16)
               } catch (e: NumberFormatException) {
                  throw JsonParseException()
               }

               str.append(charInt.toChar())
            }

            else -> throw JsonParseException()
         }

         '\n' -> throw JsonParseException()

         else -> str.append(c)
      }
   }

   return JsonDatum.String(str.toString())
}

@Throws(IOException::class, JsonParseException::class)
private fun readBoolean(reader: Reader): JsonDatum.Boolean {
   // The whole token must match, so truex is rejected rather than read as true.
   return when (readToken(reader)) {
      "true" -> JsonDatum.Boolean(true)
      "false" -> JsonDatum.Boolean(false)

      else -> throw JsonParseException()
   }
}

@Throws(IOException::class, JsonParseException::class)
private fun readList(reader: Reader): JsonDatum.List {
   val list = mutableListOf<JsonDatum<*>>()

   reader.read() // [

   // empty list
   skipWhiteSpace(reader)
   if (reader.peek() == ']'.toInt()) {
      reader.read()
      return JsonDatum.List(list)
   }

   // After each element only a comma or ] may follow; for [1,] the comma loops back and parseJson
   // rejects the ].
   while (true) {
      list += parseJson(reader)

      skipWhiteSpace(reader)
      when (reader.readOrThrowIfEof()) {
         ',' -> { continue }

         ']' -> break

         else -> throw JsonParseException()
      }
   }

   return JsonDatum.List(list)
}

@Throws(IOException::class, JsonParseException::class)
private fun readMap(reader: Reader): JsonDatum.Map {
   val map = HashMap<String, JsonDatum<*>>()

   reader.read() // {

   // empty map
   skipWhiteSpace(reader)
   if (reader.peek() == '}'.toInt()) {
      reader.read()
      return JsonDatum.Map(map)
   }

   while (true) {
      // Keys are parsed as full values and must turn out to be strings, so {1:2} fails here.
      val key = (parseJson(reader) as? JsonDatum.String)?.value
         ?: throw JsonParseException()

      skipWhiteSpace(reader)
      if (reader.readOrThrowIfEof() != ':') throw JsonParseException()

      val value = parseJson(reader)
      // A repeated key overwrites the earlier value, so the last one wins.
      map[key] = value

      skipWhiteSpace(reader)
      when (reader.readOrThrowIfEof()) {
         ',' -> { continue }

         '}' -> break

         else -> throw JsonParseException()
      }
   }

   return JsonDatum.Map(map)
}

@Throws(IOException::class, JsonParseException::class)
private fun readNull(reader: Reader): JsonDatum.Null {
   return if (readToken(reader) == "null") JsonDatum.Null else throw JsonParseException()
}

@Throws(IOException::class)
private fun skipWhiteSpace(reader: Reader) {
   var continuable = true
   while (continuable) {
      continuable = false

      val BUFFER_SIZE = 8

      // Looks ahead eight characters at a time; an empty result means end of stream.
      val nextChars = reader.peek(BUFFER_SIZE)
      if (nextChars.isEmpty()) break

      val nonSpaceCharIdx = nextChars.indexOfFirst { it !in whiteSpace }

      // Skips only the leading whitespace, e.g. two spaces then x skips two; a chunk of all
      // whitespace is skipped whole and the next chunk is examined.
      if (nonSpaceCharIdx != -1) {
         reader.skip(nonSpaceCharIdx.toLong())
      } else {
         reader.skip(nextChars.size.toLong())
         continuable = true
      }
   }
}

@Throws(IOException::class)
@Suppress("NOTHING_TO_INLINE")
private inline fun Reader.peek(): Int {
   // mark(1) lets the single read be undone, leaving the character for the next read.
   mark(1)
   val peek = read()
   reset()
   return peek
}

@Throws(IOException::class)
@Suppress("NOTHING_TO_INLINE")
private inline fun Reader.peek(size: Int): CharArray {
   mark(size)
   val peek = CharArray(size)
   val readChars = read(peek)
   reset()
   // At end of stream read returns -1 and 0 until -1 is empty, so the result is an empty array.
   return peek.sliceArray(0 until readChars)
}

@Throws(IOException::class, JsonParseException::class)
@Suppress("NOTHING_TO_INLINE")
private inline fun Reader.readOrThrowIfEof(): Char {
   val c = read()
   if (c == -1) throw JsonParseException()
   return c.toChar()
}
