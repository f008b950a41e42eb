/*
 * Signals malformed JSON; extending IOException lets it fit the reader's throws IOException
 * declarations.
 */
package com.lorrenor.json

import java.io.IOException

class JsonParseException : IOException {
   constructor()
   constructor(message: String) : super(message)
}
