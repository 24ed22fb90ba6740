package util.text

import scala.collection.mutable.ListBuffer

object WrapText {
  /**
   * Splits text at its line breaks, then breaks each line so that measure(line) <= width. A line
   * breaks between any two characters, but a run of Latin letters or digits is kept whole by
   * breaking after the last space before it, when the line has one. A line always keeps at
   * least one character, so a width narrower than one character gives one character per line.
   */
  def wrapWidth(text: String, width: Int, measure: String => Int): Seq[String] = {
    val result = ListBuffer.empty[String]
    for (para <- text.linesIterator) {
      var rest = para
      if (rest.isEmpty) result += ""
      while (rest.nonEmpty) {
        var n = 1
        while (n < rest.length && measure(rest.substring(0, n + 1)) <= width) n += 1
        if (n < rest.length && isWordChar(rest.charAt(n)) && isWordChar(rest.charAt(n - 1))) {
          val sp = rest.lastIndexOf(' ', n - 1)
          if (sp > 0) n = sp + 1
        }
        result += rest.substring(0, n).replaceAll(" +$", "")
        rest = rest.substring(n).dropWhile(_ == ' ')
      }
    }
    result.toSeq
  }

  private def isWordChar(c: Char) = c < 128 && Character.isLetterOrDigit(c)
}
