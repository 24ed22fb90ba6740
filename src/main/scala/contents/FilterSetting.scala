/*
 * Builds the settings screen that `FilterBar` shows in its popup, adding one labelled row per
 * requested key in the given order and skipping unknown keys. Every screen gets clear and OK
 * buttons, whose ids `FilterBar` matches on. If `"contractType"` is requested, the screen uses a
 * footer with an explanatory text above the buttons, and two date rows are added. `getDateFromTo`
 * turns those stored from/to values into a concrete date-time range.
 */
package contents

import ui._
import assist.SettingScreen
import assist.RowValue._
import raptor.RDateTime
import raptor.RDate
import raptor.RTime
import java.util.Calendar

object FilterSetting {

  /**
   * SettingScreenを作成する。
   */
  def build(data: String*)(implicit tool: UITool) = {
    import HistoryFilterSetting._
    // The footer text comes from `HistoryFilterSetting` through the wildcard import.
    val setting: SettingScreen = if (data.exists(_ == "contractType")) FilterSetting.buildWithFooterLabel(FOOTER_TEXT_NYCL) else new SettingScreen with FocusRoot
    data.foreach {
      _ match {
        case "cp" =>
          setting.addRow("cp", "通貨ペア", cp)
        case "bs" =>
          setting.addRow("bs", "売買区分", radio(Seq("all" -> "全て", "sell" -> "売のみ", "buy" -> "買のみ")))
        case "okubun" =>
          setting.addRow("okubun", "注文区分", radio(Seq("all" -> "全て", "bs" -> "売買のみ", "kessai" -> "決済のみ")))
        case "exec" =>
          setting.addRow("exec", "執行条件", radio(Seq("all" -> "全て", "sitei" -> "下記の条件")))
        case "excheck" =>
          setting.addRow("excheck", "", execCheck)
        case "status" =>
          setting.addRow("status", "状態", radio(Seq("all" -> "全て", "enable" -> "有効のみ", "disable" -> "無効のみ")))
        case "poslock" =>
          setting.addRow("poslock", "ロック", radio(Seq("all" -> "全て", "unlocked" -> "非ロック", "locked" -> "ロックのみ")))
        case "pid" =>
          setting.addRow("pid", "ポジション番号", posID)
        // Adds three rows: the radio plus the from/to rows, whose keys `FilterBar.createComment`
        // passes to `getDateFromTo`.
        case "contractType"=>
          setting.addRow("contractType", "約定日時", radio(Seq("all" -> "全て", "s" -> "以下の条件")))
          val rows = createFromToRowValue(tool, true)
          setting.addRow("contractDateTimeF", "", rows._1)
          setting.addRow("contractDateTimeT", "", rows._2)
        case _ =>
      }
    }
    // `buildWithFooterLabel`'s measure and layout look up `'clearBtn` and `'ok` by id. Both are
    // added here before the footer is ever measured, so those lookups find them.
    setting.footer.addItemSC2('clearBtn, "条件のクリア")
    setting.footer.addItemC2('ok, "OK")
    setting
  }

  def buildWithFooterLabel(text: String): SettingScreen = {
    val setting = new SettingScreen with FocusRoot
    val footer = setting.footer
    footer.addText1('text, text)
    // Width is 60 plus the text width; height stacks the text, a gap and the OK button. Padding is
    // added to both.
    footer.onMeasure = () => {
      import footer._
      val text = footer.get('text).get.asInstanceOf[TextArea]
      val ok = footer.get('ok).get.asInstanceOf[DButton]
      text.parseToLines
      footer.children.foreach { _.doMeasure }
      val w = 60 + text.scroll.w
      val h = text.scroll.h + gap + ok.scroll.h
      (w + padding.left_right, h + padding.top_bottom)
    }
    // Puts the text at the top left, then the clear button at the left and OK right-aligned on one
    // row below it.
    footer.onLayout = () => {
      import footer._
      var y = padding.top
      children.foreach(_.doLayout)
      val text = footer.get('text).get.asInstanceOf[TextArea]
      text.offset(padding.left, y)
      y += text.client.h + gap
      val clear = footer.get('clearBtn).get.asInstanceOf[DButton]
      clear.offset(padding.left, y)
      val ok = footer.get('ok).get.asInstanceOf[DButton]
      ok.offset(client.w - (padding.right + ok.client.w), y)

    }
    setting
  }

  /**
   * 期間選択したパラメーターを取得する。
   * @return (From, To)
   */
  def getDateFromTo(tool: UITool, param: Map[String, Any], fromKey: String, toKey: String): Tuple2[RDateTime, RDateTime] = {
    // `today` is the earlier of the server's calendar date and the business day.
    val realToday = tool.raptor.nowOnServerTime.toRDate
    val bisToday = tool.raptor.getTodayAsBussinessDay
    val today = if (realToday < bisToday) realToday else bisToday
    // A missing key counts as "DAY". Keywords pick midnight of `today` or of the first of its
    // month, "NYCL" picks the business day at NYCL time, and any other string is parsed.
    val from = param.getOrElse(fromKey, "DAY").toString match {
      case "NYCL" => RDateTime(bisToday, tool.raptor.getNYCLTime)
      case "DAY" => RDateTime(today, new RTime(0, 0, 0))
      case "MONTH" => RDateTime(new RDate(today.year, today.month, 1), new RTime(0, 0, 0))
      case s => RDateTime.parse(s)
    }
    val to = param.getOrElse(toKey, "DAY").toString match {
      // Ends at the next business day, one second before the NYCL hour. For example, an NYCL hour
      // of 7 gives 6:59:59.
      case "NYCL" => RDateTime(bisToday.after(1), new RTime(tool.raptor.getNYCLTime.hour - 1, 59, 59))
      case "DAY" => {
        // Counts from `from`, not `today`, and ends at 23:59:59 on the following day. For example,
        // `from` on the 5th ends on the 6th.
        val c = from.toRDate.toCalendar()
        c.add(Calendar.DATE, 1)
        RDateTime(RDate(c), new RTime(23, 59, 59))
      }
      case "MONTH" => {
        // The calendar is only used to find the month's last day, such as 29 for February in a
        // leap year.
        val c = from.toRDate.toCalendar()
        val endDay = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        RDateTime(new RDate(from.year, from.month, endDay), new RTime(23, 59, 59))
      }
      case s => RDateTime.parse(s)
    }
    (from, to)
  }
}
