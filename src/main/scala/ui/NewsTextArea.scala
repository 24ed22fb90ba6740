/*
 * Wraps and paints news text so that each character takes a fixed narrow or wide width instead of
 * its font metric width. parseToLines fills lineBuffer, textWidth and textHeight size that buffer,
 * and paint draws it with the same widths. So parseToLines must run after the text changes and
 * before measuring or painting.
 */
package ui

import contents.NewsList
import ui.Style._
import ui.UI.Graph

import scala.collection.mutable.ListBuffer

class NewsTextArea(_id : Symbol) extends TextArea(_id){
  styleId = 'news_detail

  padding(12,12,12,12)
  /**
   * The fonter must be a NewsList.NewsDetailFonter, or this cast throws.
   */
  def hankakuW = fonter.asInstanceOf[NewsList.NewsDetailFonter].hankakuW
  def zenkakuW = hankakuW*2

  private def getWordWidth(word: String) :Int={
    // A character whose UTF-8 encoding is one byte gets the narrow width, and any multi-byte
    // character gets double.
    if(word.getBytes("UTF8").length < 2) hankakuW else zenkakuW
  }

  /**
   * The widest line, summed per character; unlike the base class it adds no extra pixel. It is 0
   * when there are no lines.
   */
  override def textWidth: Int = {
    if( lineBuffer.nonEmpty ){
      val listMax =
        lineBuffer.map { line =>
          line.iterator.map{ chr =>
            val wordStr = chr.toString
            getWordWidth(wordStr)
          }.sum
        }.max
      listMax
    }else{
      0
    }
  }
  override def textHeight: Int ={
    // The font height is scaled and truncated, e.g. 16 * 1.5 gives 24, so three lines measure 72.
    val lineH = (fm.height* tool.appSetting.getNewsDetailFontType().heightMultiply).asInstanceOf[Int]
    lineBuffer.size * lineH
  }



  override def parseToLines(width: Int): Unit ={
    val newLineBuffer = ListBuffer.empty[String]
    def divideLine(line: String) = {
      val dividedBuffer = ListBuffer.empty[String]
      var newLine = ""
      var newLineW = 0
      val words = line.toArray
      // Blank or whitespace-only lines are kept as they are, so empty lines survive wrapping.
      if (line.trim.isEmpty) {
        dividedBuffer += line
      } else {
        words.zipWithIndex.foreach { case (word, i) =>
          val wordStr = word.toString
          val wordWidth = getWordWidth(wordStr)
          // Greedy wrap: with narrow width 6 and width 30, "abcdef" becomes "abcde" and "f".
          if (newLineW + wordWidth > width) {
            dividedBuffer += newLine
            newLine = wordStr
            newLineW = wordWidth
          } else {
            newLine = newLine + wordStr
            newLineW += wordWidth
          }
          //一番最後の文字だったら
          if( i == words.length-1 ){
            dividedBuffer += newLine
          }
        }
      }
      dividedBuffer
    }
    text.linesIterator.foreach{line => newLineBuffer ++= divideLine(line)}
    lineBuffer.clear
    lineBuffer ++= newLineBuffer
  }

  //オーバーライド
  //文字の大きさを揃えて等幅フォントっぽくなるように
  override def paint(g: Graph): Unit = {
    // This paints the background and border itself rather than calling super.paint.
    if (background != null) {
      g.color = background
      g.sg.fillRect(scrollLeft, scrollTop, client.w, client.h)
    }
    if (border != null) {
      g.color = border
      g.sg.drawRect(scrollLeft, scrollTop, client.w - 1, client.h - 1)
    }
    var x = padding.left
    var y = padding.top
    val lineH = (fm.height * tool.appSetting.getNewsDetailFontType().heightMultiply).asInstanceOf[Int]

    g.color = color
    g.font = font
    lineBuffer.foreach{ line =>
      line.iterator.foreach{chr =>
        val wordStr = chr.toString
        val wordWidth = getWordWidth(wordStr)
        g.draw(wordStr, x, y, wordWidth, lineH, LEFT, TOP)
        x += wordWidth
      }
      x = padding.left
      y += lineH
    }
  }

}
