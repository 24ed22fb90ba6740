/*
 * Converts between JSON text and nested Scala values. A Parser reads through one shared TextCursor
 * by recursive descent: popany looks at the next non-space character and hands off to popstr,
 * poparray or popmap, and these call popany again for nested values. unmarshal runs a single
 * popany and turns None into null, while safeUnmarshal also turns any thrown error into None.
 * marshal goes the other way, writing values back to text and using escape for strings and map
 * keys.
 */
package util

import scala.collection.mutable.{ListBuffer, LinkedHashMap}

object Json {
  class JSONSyntaxException(message: String = null, val body: String = null) extends RuntimeException(message)

  class EOFException(message: String = null) extends RuntimeException(message)

  def isSpaceChar(c: Char) = c match {
    case ' ' | '\t' | '\n' | '\r'  => true
    case _                         => false
  }

  /** ********************************
    * リテラル JSON interpreter for Scala.
    * *********************************
    */
  class TextCursor(val text: String, var pos: Int) {
    def hasNext = text.length > pos

    def next() = {
      val r = text.charAt(pos)
      pos += 1
      r
    }

    /**
     * Reads the current character without moving on; at the end of the text charAt throws
     * StringIndexOutOfBoundsException.
     */
    def head = text.charAt(pos)

    def trim() = {
      while (hasNext && isSpaceChar(head))
        next()
    }

    /**
     * Returns the unread rest of the text, used as the body of a syntax exception.
     */
    def zan = text.drop(pos)
  }

  /**
    * JSON を解釈して Map/Seq の入れ子構造に変換する。
    * 変換のマッピングは以下の通り。
    * Object   -> Map[String, Any]
    * Array    -> Seq[Any]
    * true     -> true
    * false    -> false
    * null     -> null
    * number   -> Int or Double
    * string   -> String
    *
    * parser は入力の JSON 構造が正しい事を前提としている。不正な JSON に対しての動作は未定義である。
    */
  class Parser(val text: String) {
    var t = new TextCursor(text, 0)

    /**
     * Skips whitespace, then consumes exactly one character and throws unless it equals s.
     */
    private def skip(s: Char) = {
      t.trim()
      val c = t.next()
      if (s != c) throw new RuntimeException(s"in skip : ${s} is not ${c}(${c.toInt})")
    }

    /**
     * Scala regex patterns in a match must cover the whole word, so "42" matches numPatten, while
     * "1.5" or "1e5" fall through to floatPatten.
     */
    val numPatten = "(-?[0-9]+)".r
    val floatPatten = "(-?[0-9]*\\.?[0-9]+(?:[Ee][+\\-]?[0-9]+)?)".r

    /**
     * Collects a run of number and keyword characters and stops at the first delimiter, such as
     * ',' or ']', without consuming it.
     */
    def takeAsWord(): String = {
      val buf = new StringBuilder()

      @inline def isWordChar(c: Char): Boolean = (
        (c >= 'a' && c <= 'z')
          || (c >= 'A' && c <= 'Z')
          || (c >= '0' && c <= '9')
          || c == '_'
          || c == '-'
          || c == '+'
          || c == '.'
        )

      while (t.hasNext && isWordChar(t.head))
        buf.append(t.next())

      return buf.toString()
    }

    private def popescape() = t.next() match {
      case 'b' => '\b'
      case 'f' => '\f'
      case 'u' => Integer.parseInt(s"${t.next()}${t.next()}${t.next()}${t.next()}", 16).toChar
      case 'n' => '\n'
      case 'r' => '\r'
      case 't' => '\t'
      case r   => r
    }

    type JsonMap = Map[String, Any]

    /**
     * Ends at the first unescaped quote; if the text runs out first, it throws EOFException.
     */
    def popstr(): String = {
      skip('"')
      val buf = new StringBuilder()
      while (t.hasNext) {
        val c = t.next()
        c match {
          case '"'  => return buf.toString()
          case '\\' => buf.append(popescape())
          case _    => buf.append(c)
        }
      }
      throw new EOFException("In String")
    }

    def popmap(): JsonMap = {
      skip('{')
      t.trim()

      // An empty object is handled here because popstr would reject '}' as a key.
      if (t.head == '}') {
        t.next()
        return Map.empty
      }

      val map = new LinkedHashMap[String, Any]()
      while (t.hasNext) {
        val key = popstr()
        skip(':')
        val value = popany()
        value match {
          // A repeated key replaces the earlier value.
          case Some(a) => map.put(key, a)
          case None    =>
        }

        t.trim()
        // Each value must be followed by ',' to continue or '}' to finish.
        t.next() match {
          case ','  =>
          case '}'  => return map.toMap
          case ___  => throw new JSONSyntaxException(s"in Map : Syntax Error:${t.head} pos=${t.pos}", t.zan)
        }
      }
      throw new EOFException("In Map")
    }

    def poparray(): Seq[Any] = {
      skip('[')

      val map = new ListBuffer[Any]()
      while (t.hasNext) {
        // For "[]", popany sees ']' and returns None without consuming it, so nothing is appended
        // and next() then consumes the ']'.
        popany() match {
          case Some(a) => map.append(a)
          case None    =>
        }

        t.trim()
        t.next() match {
          case ','  =>
          case ']'  => return map.toSeq
          case ___  => throw new JSONSyntaxException(s"in Array : Syntax Error:${t.head} pos=${t.pos}")
        }
      }
      throw new EOFException("In Array")
    }

    def popany(): Option[Any] = {
      t.trim()
      t.head match {
        case '"'  => Option(popstr())
        case '['  => Option(poparray())
        case ']'  => None
        case '{'  => Option(popmap())
        case '}'  => None
        case _ => {
          takeAsWord() match {
            // Integers are tried first so they stay Int: "42" gives 42, and "-1.5e3" fails
            // numPatten and gives -1500.0.
            case numPatten(n)   => Some(n.toInt)
            case floatPatten(n) => Some(n.toDouble)
            case "null"         => Some(null)
            case "true"         => Some(true)
            case "false"        => Some(false)
            case n              => throw new JSONSyntaxException(s"in Any : Syntax Error:[${n}] pos=${t.pos}", text)
          }
        }
      }
    }
  }

  def safeUnmarshal[T](json:String) : Option[T] = {
    try {
      // asInstanceOf[T] is erased for a generic T, so a wrong type is not caught here but surfaces
      // at the caller's use; a null result becomes None.
      Option(unmarshal(json).asInstanceOf[T])
    } catch {
      case _:Throwable => None
    }
  }

  def unmarshal(str: String): Any = {
    val parser = new Parser(str)
    val r = parser.popany()
    r match {
      case Some(a) => a
      case None    => null
    }
  }

  def marshal(o: Any): String = {
    o match {
      case s: String                            => List(escape(s)).mkString("\"", "", "\"")
      case b: Boolean                           => b.toString()
      // Keys of any type are written as JSON strings through String.valueOf, so a key 1 becomes
      // "1".
      case m: scala.collection.Map[Any, Any]    => {
        val l = m.keys.map(k => "\"" + escape(String.valueOf(k)) + "\":" + marshal(m(k)))
        l.mkString("{", ",", "}")
      }
      case s: Seq[Any]                          => s.map(v => marshal(v)).mkString("[", ",", "]")
      case f: Int                               => f.toString
      case f: Double                            => f.toString
      case null                                 => "null"
      case _                                    => throw new RuntimeException(s"unsupported class: $o(${o.getClass})")
    }
  }

  /**
   * Replaces each character with its escape sequence or with itself.
   */
  def escape(s: String) = s.map {
    _ match {
      case '\b' => "\\b"
      case '\t' => "\\t"
      case '\n' => "\\n"
      case '\r' => "\\r"
      case '\"' => "\\\""
      case '\\' => "\\\\"
      case x    => x.toString
    }
  }.mkString
}
