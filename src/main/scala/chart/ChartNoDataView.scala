/*
 * Shows one fixed message in a text area, sizing itself to the text plus padding and placing the
 * text at the padded top-left.
 */
package chart;
import ui._

class ChartNoDataView  extends StyleCompo {
  
  val noDataMessage = "要求チャートデータがサーバにありませんでした"
  
  val textArea = new TextArea('mes)
  this.append(textArea)
  textArea.setText(noDataMessage) 
  
  onMeasure = () => {
    textArea.parseToLines()
    this.children.foreach( _.doMeasure() )
    // The text area appended above is always a child, so these max calls never see an empty list.
    val w = this.children.map(_.scroll.w).max
    val h = this.children.map(_.scroll.h).max
    (w + this.padding.left_right,h + this.padding.top_bottom)
  }  
  
  onLayout = () => {
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    textArea.doMeasure()
    textArea.doLayout()
    textArea.offset(x,y)
    y += textArea.scroll.h
  }
  
  
}
