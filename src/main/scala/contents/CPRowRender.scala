/*
 * Paints one row of a position table: a themed background across the visible scroll width, an
 * optional flag, then the row's cp text. Summary rows also look up matching totals in the table's
 * PositionModel. Each enabled summary column is drawn as a title on the left and a value on the
 * right, with a horizontal cursor moving across. Row header cells get only the background.
 */
package contents

import java.awt.Color

import app.{ColorTheme, NationalFlag}
import ui._

class CPRowRender(table:Table,colmns: () => Seq[SortableItemModel] = null) extends RowRender {
  /**
   * Option.get throws if the theme has no 'position_row_cp style.
   */
  protected var style = ColorTheme.style('position_row_cp).get
  protected var closebg = style.asColor('closebg, Color.WHITE)
  var color = style.asColor('color, Color.WHITE)
  var titleColor = style.asColor('title, Color.WHITE)

  /**
   * Kept as a function so the setting is read again on every paint.
   */
  var isVisibleFlag:()=>Boolean = ()=>{table.tool.appSetting.getNationalFlgVisible == 1}

  def height: Int = table.tableFont.midashiLineHeight

  override def paint(g: UI.Graph, x: Int, y: Int, w: Int, h: Int) {
    val areaL = table.tableView.scrollLeft
    val areaR = table.tableView.scrollLeft + w
    val row = data.asInstanceOf[CPRow]

    g.color = closebg
    // Fills from scrollLeft rather than x, so the background covers whatever part of the row is
    // scrolled into view.
    g.g2.fillRect(areaL, y, w, h)
    var pos = x
    if(isVisibleFlag()) {
      row.nFlag.paintWithPos(g,pos,y,w,h)
      pos = pos + NationalFlag.imagesSize.w + 3
    }

    if(row.isSummary){
      val values = scala.collection.mutable.Map[String,String]()
      val model = table.model.asInstanceOf[PositionModel]
      // Values are keyed by column id. With no matching entry the map stays empty and every value
      // draws as "".
      model.cpSumValue.find(s=>s.cp.code == row.cp.code).foreach(s=>{
        values += ("margin" -> s.shoko)
        values += ("swap" -> s.swap)
        values += ("profit" -> s.profit)
        values += ("lot" -> s.lot)
        values += ("ordprofit" -> s.totalProfit)
      })
      g.font = table.tableFont.regularFont()
      g.color = color
      g.draw(row.cp.text,pos,y,w,h, Style.LEFT, Style.CENTER)

      val fm = table.tool.getFontMetrics(table.tableFont.regularFont())
      val cwm = Map(
        TableFont.LARGE->180,
        TableFont.MEDIUM->140,
        TableFont.SMALL->120)
      // Minimum column width. An unknown size type falls back to 140.
      val cw = cwm.getOrElse(table.tableFont.getSizeType,140)
      val gap = 20

      // Text type 3 shifts the columns further right, e.g. MEDIUM starts at 180 instead of 100.
      val start = table.tool.appSetting.getCPTextType() match {
        case 3 =>
          val startm = Map(
            TableFont.LARGE->210,
            TableFont.MEDIUM->180,
            TableFont.SMALL->150)
          startm.getOrElse(table.tableFont.getSizeType,180)

        case _ =>
          val startm = Map(
            TableFont.LARGE->120,
            TableFont.MEDIUM->100,
            TableFont.SMALL->80)
          startm.getOrElse(table.tableFont.getSizeType,100)
      }
      pos = pos + start
      if(colmns != null){
        colmns().filter(_.isOn()).foreach(col=>{
          val colInfo = PositionList.cpSumColumns.find(p => p.id == col.id)
          if(colInfo.isDefined){
            val v = values.getOrElse(colInfo.get.id,"")
            val strW = table.tool.stringWidth(fm, colInfo.get.text + " " + v)
            // For example, text measuring 95 with cw 140 gets width 140.
            val width = if(strW > cw) strW else cw

            g.color = titleColor
            g.draw(colInfo.get.text,pos,y,width,h,Style.LEFT, Style.CENTER)

            // A leading "-" picks the negative colour and exactly "0" the zero colour. Anything
            // else, including "", picks the positive colour.
            def plColor(s:String):Color = s match {
              case _ if s.startsWith("-") => tool.appSetting.getProfitColor(-1)
              case "0" => tool.appSetting.getProfitColor(0)
              case _ => tool.appSetting.getProfitColor(1)
            }
            g.color = if(colInfo.get.isProfit) plColor(v) else color
            g.draw(v,pos,y,width,h,Style.RIGHT, Style.CENTER)
            pos = pos + (width + gap)
          }
        })
      }
    }else {
      g.font = table.tableFont.regularFont()
      g.color = color
      g.draw(row.cp.text, pos, y, w, h, Style.LEFT, Style.CENTER)
    }
  }
  override def paintRowHeader(g:UI.Graph, x:Int, y:Int, w:Int, h:Int){
    g.color = closebg
    g.g2.fillRect(x, y, w, h)
  }
}
