/*
 * A popup month picker: a header row with year arrows, a year label and a month button sits above
 * a grid of twelve month buttons that is rebuilt for the displayed year. Callers call initialize
 * with today, the starting date and the selectable range. It sets displayYear and displayMonth and
 * calls setCalendar, which rebuilds the grid, enables or disables the arrows and revalidates.
 * Clicks are dispatched by target id: the arrows step displayYear within the range, and a
 * three-letter month id fires an onMonth event. The header labels are built from closures, so they
 * read displayYear and displayMonth again when redrawn.
 */
package contents

import scala.collection.immutable.ListMap
import raptor.RDate
import ui.Compo
import ui.Event
import ui.Layout
import ui.SButton
import ui.StyleCompo
import ui.UI
import ui.Label
import ui.ImageCompo
import ui.Attr

class MonthCalendar extends StyleCompo {
  id = 'monthSelect
  styleId = 'popupwindow

  //UIが表示している現在の年月を決定する場合の基準となる現在の年月（本日）
  var currentDate = new RDate(0, 0, 0)

  //初期描画処理において最初にカレンダーに表示した年月
  var selectedDate = new RDate(0, 0, 0)

  //最も古い年月＝ユーザーが選択できる最も古い年月
  var fromDate = new RDate(2008, 1, 1)

  //最も新しい年月＝ユーザーが選択できる最も新しい年月
  var toDate = new RDate(9999, 12, 31)

  //本日の年
  var thisYear = currentDate.year
  //本日の月
  var thisMonth = currentDate.month

  //現在UIが表示している選択画面の年
  var displayYear = thisYear
  //現在UIが表示している選択画面の月
  var displayMonth = thisMonth

  padding(18, 18, 18, 18)

  val gap = 2
  val width: Int = 180
  val youbi_height = 30
  val calendar_height = 160

  val yearDecrementBtn = new ImageCompo('yearDecrementBtn, 'cmn_arrow_left)
  var labelDate = Label.laziness(() => getYearLabel, 'calendar_label)
  val yearIncrementBtn = new ImageCompo('yearIncrementBtn, 'cmn_arrow_right)

  val monthSelectBtn = new SButton('monthSelectBtn, () => getMonthLabel, 'button_m15)

  val top = new Compo {
    onMeasure = () => {
      children.foreach(_.doMeasure)
      // The header width is fixed at 166, and its height is the tallest of its four children.
      val h = children.map(_.scroll.h).max
      (166, h)
    }
    onLayout = () => {
      val x = padding.left
      var y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      yearDecrementBtn.doMeasure
      yearDecrementBtn.doLayout
      yearDecrementBtn.offset(x, y + (h - yearDecrementBtn.client.h) / 2)
      // Controls go left to right with 2px gaps, and 15px before the month button. Each is centred
      // vertically in the header's client height.
      val x1 = x + yearDecrementBtn.client.w + 2

      labelDate.doMeasure
      labelDate.doLayout
      labelDate.offset(x1, y + (h - labelDate.client.h) / 2)
      val x2 = x1 + labelDate.client.w + 2

      yearIncrementBtn.doMeasure
      yearIncrementBtn.doLayout
      yearIncrementBtn.offset(x2, y + (h - yearIncrementBtn.client.h) / 2)
      val x3 = x2 + yearIncrementBtn.client.w + 15

      monthSelectBtn.doMeasure
      monthSelectBtn.doLayout
      monthSelectBtn.offset(x3, y + (h - monthSelectBtn.client.h) / 2)

    }
  }
  top.append(yearDecrementBtn)
  top.append(labelDate)
  top.append(yearIncrementBtn)
  top.append(monthSelectBtn)
  append(top)

  /**
   * The grid is 180 wide and 30 + 160 = 190 high. format12MonthCalendar empties and refills it on
   * every setCalendar.
   */
  val monthSelectView = append(Layout.createGrid(width, youbi_height + calendar_height, 3, 4))

  /**
   * The keys double as the month buttons' ids, so a clicked id's name is looked up here. A Map has
   * no order, so format12MonthCalendar sorts by value.
   */
  val monthMap = Map(
    "Jan" -> 1, "Feb" -> 2, "Mar" -> 3, "Apr" -> 4,
    "May" -> 5, "Jun" -> 6, "Jul" -> 7, "Aug" -> 8,
    "Sep" -> 9, "Oct" -> 10, "Nov" -> 11, "Dec" -> 12
  )

  //表示年ラベル
  def getYearLabel(): String = {
    s"${displayYear}年"
  }

  def getMonthLabel(): String = {
    // "%-2d" pads a one-digit month on the right to width 2, so 3 gives "3 月".
    s"${"%-2d".format(displayMonth)}月"
  }

  onClick(e => {

    e.target.id match {

      // Clicks on parts with no id are ignored.
      case null => {}

      case 'yearDecrementBtn => {

        // The year moves only while it stays inside fromDate.year..toDate.year. With fromDate 2008
        // and 2008 shown, the click does nothing.
        if (displayYear > fromDate.year) {
          displayYear -= 1
          setCalendar(displayYear, displayMonth)
        }

      }

      case 'yearIncrementBtn => {

        if (displayYear < toDate.year) {
          displayYear += 1
          setCalendar(displayYear, displayMonth)
        }

      }

      case targetId: Symbol => targetId.name match {

        // Any other three-letter id not in monthMap is ignored. A match sets displayMonth and
        // sends the first day of that month, e.g. 'Mar while 2015 is shown gives RDate(2015, 3,
        // 1).
        case (monthStr) if monthStr.length() == 3 => {
          monthMap.get(monthStr) match {

            case None => {}

            case Some(monthInt) => {
              setCalendar(displayYear, monthInt)
              fireEvent(new Event('onMonth, this, new RDate(displayYear, monthInt, 1)))
            }

          }

        }

        case _ => {}

      }

    }

  })

  /**
   * The current date only drives the 'current' mark, while the selected date chooses the first
   * year and month shown.
   */
  def initialize(current: RDate, selected: RDate, from: RDate, to: RDate) {
    currentDate = current
    selectedDate = selected
    fromDate = from
    toDate = to
    thisYear = currentDate.year
    thisMonth = currentDate.month

    displayYear = selectedDate.year
    displayMonth = selectedDate.month
    setCalendar(displayYear, displayMonth)
  }

  def format12MonthCalendar() {

    // The children are copied to a list first, since each child removes itself while the loop
    // runs.
    monthSelectView.children.toList.foreach(ch => ch.removeMe)
    // Sorting by month number puts the buttons in the order Jan through Dec, and the ListMap keeps
    // that order.
    ListMap(monthMap.toSeq.sortBy(_._2): _*).foreach(i => {
      // ここでボタンの「現在」するかどうかと選択可不可に関連する部分
      var attr = Attr()
      // Only today's month in today's year is marked current.
      if (displayYear == thisYear && i._2 == thisMonth) { //今月

        attr = Attr('text -> (i._2 + "月"), 'current -> true)

      } else { //今月以外

        attr = Attr('text -> (i._2 + "月"))
      }

      val button = new ReportCalendarDateButton(Symbol(i._1), attr)
      //表示している年が最も新しい年の場合には、最も新しい年月を超えて月を選択できないようにする
      if (displayYear == toDate.year && i._2 > toDate.month) {
        button.isEnabled = false
      }

      monthSelectView.append(button)
    })

  }

  private def setCalendar(year: Int, month: Int) {
    displayMonth = month
    format12MonthCalendar
    // Each arrow is enabled exactly when its step would pass the guard in onClick.
    yearIncrementBtn.isEnabled = displayYear + 1 <= toDate.year
    yearDecrementBtn.isEnabled = displayYear - 1 >= fromDate.year
    //※getMonthLabelは引数のセットされた値を見て表示を変化させるので、ここでは再描画をするだけで良い
    revalidate
  }

  onMeasure = () => {
    children.withFilter(_.isVisible).foreach(_.doMeasure)
    val cs = children.withFilter(_.isVisible).toArray
    if (cs.length > 0) {
      val w = cs.map(_.scroll.w).max
      // The gap is added between each pair of children: heights 30 and 190 give 222, before
      // padding.
      val h = cs.map(_.scroll.h).reduce(_ + _ + gap)
      (w + padding.left_right, h + padding.top_bottom)
    } else {
      (padding.left_right, padding.top_bottom)
    }
  }

  onLayout = () => {
    val x = padding.left
    var y = padding.top
    val w = (client.w - padding.left_right)
    val h = (client.h - padding.top_bottom)

    // Children are stacked from the top, each followed by the gap.
    children.foreach(ch => {
      ch.doLayout
      ch.offset(x, y)
      y += ch.scroll.h
      y += gap
    })

    // The header is then centred horizontally, which replaces the x offset set in the loop.
    top.doMeasure
    top.offset((x + (w - top.client.w) / 2), padding.top)
  }

  override def paint(g: UI.Graph) {
    var x = padding.left
    var y = padding.top
    val w = (client.w - padding.left_right)
    val h = (client.h - padding.top_bottom)

    // A 1px border is drawn just inside the client bounds, after the normal paint.
    super.paint(g)
    g.color = border
    g.sg.drawRect(0, 0, client.w - 1, client.h - 1)
  }
}
