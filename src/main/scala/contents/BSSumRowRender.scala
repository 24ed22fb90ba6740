/*
 * Paints the summary row of a position table for one currency pair and side. It fills the
 * background, draws the expand or collapse icon and the side cell, then lays out label-and-value
 * pairs from left to right for each enabled summary column. Values come from the PositionModel's
 * sideSumValue entry whose pair code and side match the row; if none matches, every value is drawn
 * empty. Each column is as wide as its text needs, but never narrower than a base width for the
 * font size plus an extra for that column.
 */
package contents

import java.awt.Color

import app.ColorTheme
import ui.Attr
import ui.RowRender
import ui.Style
import ui.Style.LEFT
import ui.Style.RIGHT
import ui.Style.CENTER
import ui.Table
import ui.TableFont
import ui.UI

class BSSumRowRender(table: Table, colmns: () => Seq[ui.SortableItemModel] = null) extends RowRender {

  /**
   * Colours come from the 'position_row_cp theme style and fall back to white; .get throws if that
   * style is absent.
   */
  protected var style:Style = ColorTheme.style('position_row_cp).get
  protected var background:Color = style.asColor('closebg, Color.WHITE)
  var color:Color = style.asColor('color, Color.WHITE)
  var titleColor:Color = style.asColor('title, Color.WHITE)
  
  val sideCol = new SideColumn(null, Attr())
  def height = table.tableFont.midashiLineHeight
  
  override def paint(g:UI.Graph, _x:Int, y:Int, w:Int, h:Int){
    var x = _x
    val areaL = table.tableView.scrollLeft
    val areaR = table.tableView.scrollLeft + w
    
    g.color = background
    // Fills from scrollLeft rather than _x, so the background covers the visible part of the row
    // however far the table is scrolled.
    g.g2.fillRect(areaL, y, w, h)
    g.font = table.tableFont.regularFont()
    g.color = color

    val row = data.asInstanceOf[BSSumRow]
    val values = collection.mutable.Map[String, String]()
    val	_model = table.model.asInstanceOf[PositionModel]
    _model.sideSumValue.find(s => s.cp.code==row.cp.code && s.side==row.side).foreach{ s =>
      values += ("lot" -> s.lot)
      values += ("rate" -> s.avr)
      values += ("profit" -> s.profit)
      values += ("swap" -> s.swap)
      values += ("ordprofit" -> s.totalProfit)
    }
    
    val myExpandState = row.myExpandState
    // The icon is drawn only for the open and closed states; any other state leaves that space
    // blank.
    if (Table.EXPAND_CLOSE == myExpandState) {
      g.draw(style.asImage('icon_close), 20, y, 20, h, LEFT, CENTER)
    } else if (Table.EXPAND_OPEN == myExpandState) {
      g.draw(style.asImage('icon_open), 20, y, 20, h, LEFT, CENTER)
    }
      
    x += 30
    
    g.create(x, y, 30, h)
    sideCol.paint(table, this, row.side, g, 30, h)
    g.restore()
    
    x += 40
    
    val fm = table.tool.getFontMetrics(table.tableFont.regularFont())
    // base column width per font size
    val cwm = Map( TableFont.LARGE -> 200, TableFont.MEDIUM -> 115, TableFont.SMALL -> 100)
    val cw = cwm.getOrElse(table.tableFont.getSizeType(), 115)
    val gap = 20
    val wDiffs = Map( "lot" -> 0, "rate" -> 25, "profit" -> 10, "swap" -> 50, "ordprofit" -> 30)
    
    if (colmns!=null){
      for (col <- colmns().filter(_.isOn)) {
        
        val colInfo = PositionList.sideSumColumns.find(_.id==col.id)
        
        colInfo.foreach{ ci =>
        
          val v = values.getOrElse(ci.id, "")
          val strW = table.tool.stringWidth(fm, ci.text+" "+v)
          // Example: with a medium font, the 'swap' column has a minimum of 115+50=165; if the
          // label and value measure 180, then w is 180 and x moves on by 200.
          val w = Math.max(strW, cw + wDiffs.getOrElse(ci.id, 0))
          
          g.color = titleColor
          g.draw(ci.text, x, y, w, h, LEFT, CENTER)
          
          g.color = if (ci.isProfit) plColor(v) else color
          g.draw(v, x, y, w, h, RIGHT, CENTER)
          
          
          x += w + gap
        }
      }
    }

  }
  
  override def paintRowHeader(g:UI.Graph, x:Int, y:Int, w:Int, h:Int){
    
    g.color = background
    g.g2.fillRect(x, y, w, h)
  }

  /**
   * Picks the colour from the displayed string: a leading minus is a loss, only the exact text "0"
   * is neutral, and anything else counts as a gain.
   */
  private def plColor(s:String) = {
    if ( s.startsWith("-") ) {
      tool.appSetting.getProfitColor(-1);
    } else if ( s=="0") {
      tool.appSetting.getProfitColor(0);
    } else {
      tool.appSetting.getProfitColor(1);
    }
  }

}
