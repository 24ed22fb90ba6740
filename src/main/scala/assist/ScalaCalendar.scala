/*
 * Month calendar laid out on a 7-column grid, below a header of prev/next buttons and a year-month
 * title. The shown month starts at sel, else to, else the current month, and move shifts it. days
 * maps each day to a weekday column and a row. paint and the click handler share that mapping and
 * gridTop, so a click resolves to the cell that was drawn. Only days passing isSelectable fire
 * 'onDate.
 */
package assist

import java.util.Calendar

import raptor.RDate
import ui._
import ui.UI.Graph

/**
 * 1か月分のカレンダー。from～to の範囲で選べる日をクリックすると 'onDate (detail は RDate) を上げる。
 * enableWeekEnd が false なら土日、disabled("MMdd")の日は選べない。
 */
class ScalaCalendar(sel: Option[RDate], enableWeekEnd: Boolean, from: Option[RDate], to: Option[RDate],
                    disabled: Seq[String] = Nil) extends StyleCompo with Popupper {
  styleId = 'popupwindow
  padding(10, 10, 10, 10)
  val cellW = 30
  val cellH = 24
  private val week = Seq("日", "月", "火", "水", "木", "金", "土")

  /**
   * With nothing selected, the calendar opens at the month of the upper bound.
   */
  private var year = sel.orElse(to).map(_.year).getOrElse(Calendar.getInstance.get(Calendar.YEAR))
  private var month = sel.orElse(to).map(_.month).getOrElse(Calendar.getInstance.get(Calendar.MONTH) + 1)

  private val prevBtn = new SButton('prev, () => "<")
  prevBtn.onClick { e => move(-1) }
  append(prevBtn)
  private val nextBtn = new SButton('next, () => ">")
  nextBtn.onClick { e => move(1) }
  append(nextBtn)
  private val title = Label.laziness(() => "%d年%d月".format(year, month), 'black_label, Style.CENTER)
  append(title)

  private def move(d: Int): Unit = {
    // Counts months from year 0 so the step carries across years: month 12 of year Y plus 1 gives
    // Y*12+12, which is year Y+1, month 1.
    val m = year * 12 + (month - 1) + d
    year = m / 12
    month = m % 12 + 1
    repaint()
  }

  /**
   * Both bounds are inclusive. Disabled days match zero-padded "MMdd", so month 5 day 3 is "0503"
   * and is blocked in every year.
   */
  def isSelectable(d: RDate): Boolean =
    from.forall(_ <= d) && to.forall(d <= _) &&
      (enableWeekEnd || !RDate.isWeekEnd(d)) &&
      !disabled.contains("%02d%02d".format(d.month, d.day))

  /** 表示中の月の (日付, 列, 行) */
  private def days: Seq[(RDate, Int, Int)] = {
    val first = new RDate(year, month, 1)
    val cal = first.toCalendar()
    // DAY_OF_WEEK is 1 for Sunday, so offset is the number of blank cells before day 1 in a
    // Sunday-first row. With offset 3, day 1 sits at column 3, row 0, and day 5 at column 0, row
    // 1.
    val offset = cal.get(Calendar.DAY_OF_WEEK) - 1
    val n = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    (1 to n).map { d => val i = offset + d - 1; (new RDate(year, month, d), i % 7, i / 7) }
  }

  /**
   * The grid starts below the button row, a 4 px gap and the weekday header row.
   */
  private def gridTop = padding.top + prevBtn.scroll.h + 4 + cellH

  // The height holds the header row plus up to six week rows (7 × cellH).
  onMeasure = () => {
    children.foreach(_.doMeasure())
    (cellW * 7 + padding.left_right, prevBtn.scroll.h + 4 + cellH * 7 + padding.top_bottom)
  }
  onLayout = () => {
    children.foreach(_.doLayout())
    prevBtn.offset(padding.left, padding.top)
    nextBtn.offset(client.w - padding.right - nextBtn.client.w, padding.top)
    title.doLayoutWith(cellW * 7 - prevBtn.client.w - nextBtn.client.w, prevBtn.client.h)
    title.offset(padding.left + prevBtn.client.w, padding.top)
  }

  onClickD { (e, me) =>
    if (me != null) {
      val (x, y) = me.posOnLocal(this)
      // Integer division picks the cell; 65 px past the left padding with cellW 30 gives column 2.
      val col = (x - padding.left) / cellW
      val row = (y - gridTop) / cellH
      // The bounds check matters because points a little left of or above the grid would also
      // truncate to column or row 0.
      if (x >= padding.left && y >= gridTop) days.find(d => d._2 == col && d._3 == row).map(_._1).filter(isSelectable).foreach { d =>
        fireEvent(new Event('onDate, this, d))
      }
    }
  }

  override def paint(g: Graph): Unit = {
    super.paint(g)
    val base = if (color != null) color else java.awt.Color.BLACK
    week.zipWithIndex.foreach { case (w, i) =>
      g.color = base
      g.draw(w, padding.left + i * cellW, gridTop - cellH, cellW, cellH, Style.CENTER, Style.CENTER)
    }
    days.foreach { case (d, c, r) =>
      val x = padding.left + c * cellW
      val y = gridTop + r * cellH
      // sel is the date given when the calendar was built; clicking does not move this highlight.
      if (sel.contains(d)) {
        g.color = new java.awt.Color(0xCC, 0xE0, 0xFF)
        g.sg.fillRect(x + 1, y + 1, cellW - 2, cellH - 2)
      }
      // Days outside isSelectable are drawn grey.
      g.color = if (isSelectable(d)) base else java.awt.Color.LIGHT_GRAY
      g.draw(d.day.toString, x, y, cellW, cellH, Style.CENTER, Style.CENTER)
    }
  }
}
