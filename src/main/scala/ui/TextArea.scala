/*
 * Holds text and splits it into lineBuffer, either at line breaks or by wrapping to a width
 * measured with font metrics, and reports its size as padding plus the buffered lines. setText
 * does not refresh lineBuffer, so parseToLines must be called before measuring or painting.
 */
package ui

import _root_.util.text.WrapText
import ui.Style._
import ui.UI.Graph

class TextArea(_id : Symbol) extends Compo with Paintable with StyleCompo with FontStyle{
  id = _id
  styleId = 'textarea

  val lineBuffer=collection.mutable.ListBuffer.empty[String]

  var text = ""
  def setText(text: String){
    // Tabs become four spaces.
    this.text = text.replaceAll("\t", " " * 4)
  }
  def getText: String = text

  def parseToLines(): Unit ={
    lineBuffer.clear
    lineBuffer ++= text.linesIterator
  }

  def parseToLines(width: Int): Unit ={
    lineBuffer.clear
    lineBuffer ++= WrapText.wrapWidth(text, width, tool.stringWidth(fm, _))
  }

  def textWidth: Int = {
    if( lineBuffer.nonEmpty ){
      val listMax = lineBuffer.map { line => tool.stringWidth(fm, line); }.max
      // One extra pixel is added to the widest line.
      listMax + 1
    }else{
      0
    }
  }
  def textHeight: Int = lineBuffer.size * fm.height

  onMeasure=()=>{
    (
      padding.left_right + textWidth,
      padding.top_bottom + textHeight
    )
  }

  override def paint(g: Graph): Unit ={
    super.paint(g)
    var lineH = fm.height
    var y = 0
    lineBuffer.foreach {
      line =>{
          g.color = color
          g.font = font
          g.draw(line, padding.left, y+padding.top, scroll.w-padding.left_right, lineH, LEFT, TOP)
        y += lineH
      }
    }
  }
}
