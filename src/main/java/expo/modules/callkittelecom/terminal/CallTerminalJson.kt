/*
 * Parses text into one JSON object with a private Cursor that walks the string once through a
 * shared index. readValue picks a reader by the first character, and each reader moves the index
 * past what it consumed. Any violation throws the private MalformedJson, which decodeObject
 * catches and turns into null. Numbers come back as their source text, not as numeric values.
 */
package expo.modules.callkittelecom.terminal

/**
 * A bounded JSON parser for the native terminal-read session.
 *
 * It rejects duplicate object keys and non-JSON numbers (such as `NaN`/`Infinity`) outright,
 * bounds nesting depth and string length, and requires the whole input to be one value.
 */
object CallTerminalJson {

  /**
   * The top-level value is at depth 0 and each container's members are one deeper, so a value at
   * depth 9 fails and a container at depth 8 can only be empty.
   */
  const val MAX_DEPTH = 8

  /** Parses one JSON object, or returns null for anything that is not exactly one object. */
  fun decodeObject(text: String): Map<String, Any?>? {
    // This limit counts UTF-16 chars, not encoded bytes, and runs before any parsing.
    if (text.length > CallTerminalProtocol.MAX_RESPONSE_BYTES) return null
    return try {
      val cursor = Cursor(text)
      cursor.skipWhitespace()
      val value = cursor.readValue(depth = 0)
      cursor.skipWhitespace()
      // Trailing non-whitespace gives null, and so does a valid top-level array, string or
      // literal, because the cast fails.
      if (!cursor.atEnd) null else value as? Map<String, Any?>
    } catch (_: MalformedJson) {
      null
    }
  }

  /** Control-flow signal only, so it carries no stack trace. */
  private class MalformedJson : Exception(null, null, false, false)

  private class Cursor(private val text: String) {
    private var index = 0
    val atEnd: Boolean get() = index >= text.length

    fun skipWhitespace() {
      while (index < text.length && text[index].isJsonWhitespace()) index += 1
    }

    fun readValue(depth: Int): Any? {
      if (depth > MAX_DEPTH) throw MalformedJson()
      skipWhitespace()
      if (atEnd) throw MalformedJson()
      return when (text[index]) {
        '{' -> readObject(depth)
        '[' -> readArray(depth)
        '"' -> readString()
        't' -> readLiteral("true", true)
        'f' -> readLiteral("false", false)
        'n' -> readLiteral("null", null)
        else -> readNumber()
      }
    }

    private fun readObject(depth: Int): Map<String, Any?> {
      expect('{')
      val map = LinkedHashMap<String, Any?>()
      skipWhitespace()
      // An empty object is handled before the loop because the loop always requires a key; after a
      // comma it also requires one, so {"a":1,} fails.
      if (peek() == '}') {
        index += 1
        return map
      }
      while (true) {
        skipWhitespace()
        val key = readString()
        skipWhitespace()
        expect(':')
        val value = readValue(depth + 1)
        // The duplicate value is fully parsed before this check, so {"a":1,"a":2} is rejected here
        // and decodeObject returns null.
        if (map.containsKey(key)) throw MalformedJson()
        map[key] = value
        skipWhitespace()
        when (next()) {
          ',' -> Unit
          '}' -> return map
          else -> throw MalformedJson()
        }
      }
    }

    private fun readArray(depth: Int): List<Any?> {
      expect('[')
      val list = ArrayList<Any?>()
      skipWhitespace()
      if (peek() == ']') {
        index += 1
        return list
      }
      while (true) {
        // As with objects, a comma must be followed by a value, so [1,] fails when readValue meets
        // ']'.
        list.add(readValue(depth + 1))
        skipWhitespace()
        when (next()) {
          ',' -> Unit
          ']' -> return list
          else -> throw MalformedJson()
        }
      }
    }

    fun readString(): String {
      expect('"')
      val out = StringBuilder()
      while (true) {
        if (atEnd) throw MalformedJson()
        val c = text[index++]
        when {
          c == '"' -> return out.toString()
          c == '\\' -> out.append(readEscape())
          c.code < 0x20 -> throw MalformedJson()
          else -> out.append(c)
        }
        // The bound applies to decoded chars, so an escape such as \n counts as one.
        if (out.length > CallTerminalProtocol.MAX_RESPONSE_BYTES) throw MalformedJson()
      }
    }

    private fun readEscape(): Char {
      if (atEnd) throw MalformedJson()
      val c = text[index++]
      return when (c) {
        '"', '\\', '/' -> c
        'b' -> '\b'
        'f' -> '\u000C'
        'n' -> '\n'
        'r' -> '\r'
        't' -> '\t'
        'u' -> {
          if (index + 4 > text.length) throw MalformedJson()
          val hex = text.substring(index, index + 4)
          index += 4
          (hex.takeIf { it.all { c -> c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' } }?.toInt(16) ?: throw MalformedJson()).toChar()
        }
        else -> throw MalformedJson()
      }
    }

    private fun readLiteral(literal: String, value: Any?): Any? {
      if (!text.startsWith(literal, index)) throw MalformedJson()
      index += literal.length
      return value
    }

    /**
     * Follows the JSON number grammar: "-0.5e+3" is returned as that exact text, while "-", "1."
     * and "1e" throw.
     */
    private fun readNumber(): String {
      val start = index
      if (peek() == '-') index += 1
      val digitsStart = index
      var integerDigits = 0
      while (!atEnd && text[index] in '0'..'9') {
        index += 1
        integerDigits += 1
      }
      if (integerDigits == 0) throw MalformedJson()
      // A leading zero is allowed only alone, so "0" and "0.5" pass but "012" fails.
      if (integerDigits > 1 && text[digitsStart] == '0') throw MalformedJson()
      if (peek() == '.') {
        index += 1
        var fraction = 0
        while (!atEnd && text[index] in '0'..'9') {
          index += 1
          fraction += 1
        }
        if (fraction == 0) throw MalformedJson()
      }
      if (peek() == 'e' || peek() == 'E') {
        index += 1
        if (peek() == '+' || peek() == '-') index += 1
        var exponent = 0
        while (!atEnd && text[index] in '0'..'9') {
          index += 1
          exponent += 1
        }
        if (exponent == 0) throw MalformedJson()
      }
      return text.substring(start, index)
    }

    /**
     * Returns null at the end, so callers' comparisons simply fail instead of throwing.
     */
    private fun peek(): Char? = if (atEnd) null else text[index]

    private fun next(): Char {
      if (atEnd) throw MalformedJson()
      return text[index++]
    }

    private fun expect(expected: Char) {
      if (next() != expected) throw MalformedJson()
    }
  }

  /**
   * Only the four JSON whitespace characters are skipped, so other blanks such as a form feed are
   * not.
   */
  private fun Char.isJsonWhitespace(): Boolean =
    this == ' ' || this == '\t' || this == '\n' || this == '\r'
}
