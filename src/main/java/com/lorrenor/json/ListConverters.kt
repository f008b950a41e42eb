package com.lorrenor.json

/**
 * [JsonDatum.List]のリストから、任意のクラスのリストを生成する
 *
 * 変換に成功すればその結果を返し、[JsonDatum.List]でなければ[JsonParseException]を投げる。
 */
@Throws(JsonParseException::class)
fun <T> list(elementConverter: (JsonDatum<*>)-> T): (JsonDatum<*>)-> List<T> = {
   when (it) {
      is JsonDatum.List -> it.value.map(elementConverter)
      else -> throw JsonParseException()
   }
}
