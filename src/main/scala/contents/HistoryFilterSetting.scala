/*
 * Builds history filter setting screens and their default from/to date rows. Each screen has
 * 'clearBtn and 'ok footer buttons that the filter bar listens for. The label variant also puts a
 * text block above them and replaces the footer's measure and layout.
 */
package contents

import ui._
import raptor._
import assist.SettingScreen
import java.util.Calendar

object HistoryFilterSetting {
  val FOOTER_TEXT_NYCL = "NYOpen/NYCloseを選択した場合、NYCL基準で当日の開始・終了時刻を指定します"
  
  /**
   *  フィルター条件設定。
   */
  def build(data:String*):SettingScreen = {
    val setting = new SettingScreen with FocusRoot
    
    setting.footer.addItemSC2('clearBtn, "条件のクリア")
    setting.footer.addItemC2('ok, "OK")
    
    setting
  }
  
  // ただのラベルを表示して終わりのバージョン
  def buildWithFooterLabel(text:String):SettingScreen = {
    val setting = new SettingScreen with FocusRoot
    
    val footer = setting.footer
    footer.addText1('text, text)
    footer.addItemSC2('clearBtn, "条件のクリア")
    footer.addItemC2('ok, "OK")
    
    footer.onMeasure = { () =>
      val ta = footer.get('text).get.asInstanceOf[TextArea]
      val ok = footer.get('ok).get.asInstanceOf[DButton]
      
      ta.parseToLines()
      footer.children.foreach(_.doMeasure())
      
      // Width is the text width plus 60 pixels. Height stacks the text, the footer gap and the OK
      // button.
      val w = ta.scroll.w + 60
      val h = ta.scroll.h + footer.gap + ok.scroll.h
      (w + footer.padding.left_right, h + footer.padding.top_bottom)
    }
    
    footer.onLayout = { () =>
      var y = footer.padding.top
      
      footer.children.foreach(_.doLayout())
      
      val ta = footer.get('text).get.asInstanceOf[TextArea]
      ta.offset(footer.padding.left, y)
      y = y + ta.client.h + footer.gap
      
      val clear = footer.get('clearBtn).get.asInstanceOf[DButton]
      // Clear sits at the left and OK at the right, on one row below the text.
      clear.offset(footer.padding.left, y)
      
      val ok = footer.get('ok).get.asInstanceOf[DButton]
      ok.offset(footer.client.w - (footer.padding.right + ok.client.w), y)
    }
    
    setting
  }
  
  /** -----------------------------------------
    *  フィルター日付条件（FROM～TO 1Rowずつ）をタプルで作成。 
    * ----------------------------------------- */
  def createFromToRowValue(tool:UITool, useNYCL:Boolean = false):(HistDateRowValue, HistDateRowValue) = { 
    val now = tool.raptor.nowOnServerTime()
    val realToday = now.toRDate()
    val bisToday = tool.raptor.getTodayAsBussinessDay()
    
    // 当日は、実日付と営業日付の早いほうとする。
    val today = if (realToday < bisToday) realToday else bisToday
    // Tomorrow counts from the business date, while today may be the earlier calendar date.
    val tomorrow = {val c = bisToday.toCalendar();c.add(Calendar.DATE,1);RDate(c)}
    
    val from = RDateTime(today, RTime(0,0,0))
    val to = RDateTime(tomorrow, RTime(23,59,59))
    
    // Type 0 limits the from calendar to end today; type 1 lets the to calendar reach tomorrow.
    val from1 = new HistDateRowValue('dateTimeF, "NYOpen", "当日始", "当月始", useNYCL, from, 0)
    val to1 = new HistDateRowValue('dateTimeT, "NYClose", "翌日終", "月末", useNYCL, to, 1)
    (from1,to1)
  }
}
