/*
 * Builds one row of the history filter's from or to condition. It has four radio items: NYCL, day,
 * month and an explicit date whose item holds a FilterDateCompo and a TimeSelector. Editing the
 * date or time checks the explicit-date item. setValue and getValue translate between these radios
 * and a value that is the keyword NYCL, DAY or MONTH or a date-time text, with None when nothing
 * is checked.
 */
package contents

import ui._
import raptor._
import assist.{RowValue, TimeSelector}

// ***********************************************************************************
// 履歴リスト用フィルタ日付RowValue
// ***********************************************************************************
class HistDateRowValue(rowId:Symbol,
                       nyclText:String, dayText:String, monthText:String,
                       useNYCL:Boolean, initDate:RDateTime,
                       _filterDateType:Int
                        ) extends RowValue with PopupRoot with RadioGroup
{
  
  // Any rowId other than 'dateTimeF gives the row and its editors the to-side ids.
  id = if (rowId == 'dateTimeF) 'dateTimeRowF else 'dateTimeRowT
  
  val radioNycl = new RadioItem('NYCL, nyclText)
  // A hidden NYCL item stays in the group, but the visible-only measure and layout below skip it.
  radioNycl.isVisible = useNYCL
  append(radioNycl)
  
  val radioDay = new RadioItem('DAY, dayText)
  append(radioDay)
  
  val radioMonth = new RadioItem('MONTH, monthText)
  append(radioMonth)
  
  val radioDate = new RadioItem('DATE, "")
  append(radioDate)
  
  val dateCompo = new FilterDateCompo(if (rowId == 'dateTimeF) 'dateF else 'dateT, _filterDateType)
  val timeCompo = new TimeSelector(if (rowId == 'dateTimeF) 'timeF else 'timeT, this,
      TimeSelector.FORMTYPE_HHMMSS)
  
  dateCompo.setValue(initDate.toRDate())
  timeCompo.setValue(initDate.toRTime())
  
  dateCompo.on('onDateClick){e=>checkRadioDate()}
  timeCompo.onClick{e=>checkRadioDate()}
  
  /**
   * Holds the date editor and the time editor side by side. Width is the sum of their widths and
   * height the taller of the two; both get the full client height, with time placed after date's
   * width.
   */
  val dateTime = new StyleCompo {
    id = rowId
    
    onMeasure = { () =>
      dateCompo.doMeasure()
      timeCompo.doMeasure()
      
      val w = children.map(_.scroll.w).reduce{_ + _}
      val h = children.map(_.scroll.h).max
      
      (w + padding.left_right, h + padding.top_bottom)
    }
    
    onLayout = { () =>
      var y = padding.top
      var x = padding.left
      
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      
      dateCompo.doLayoutWith(-1, h)
      dateCompo.offset(x,y)
      x += dateCompo.scroll.w
      
      timeCompo.doLayoutWith(-1, h)
      timeCompo.offset(x,y)
    }
  }
  
  // The editors are children of the explicit-date radio item, so they are measured and laid out as
  // part of it.
  radioDate.append(dateTime)
  dateTime.append(dateCompo)
  dateTime.append(timeCompo)
  
  onMeasure = { () =>
    children.withFilter{_.isVisible}.foreach{_.doMeasure()}
    // Adds 5 pixels between neighbours; for example, visible widths 40, 60 and 100 reduce to
    // (40+60+5)+100+5 = 210.
    val w = children.withFilter{_.isVisible}.map{_.scroll.w}.reduce{_ + _ + 5}
    val h = children.withFilter{_.isVisible}.map{_.scroll.h}.max
    
    (w + padding.left_right, h + padding.top_bottom)
  }
  
  onLayout = { () =>
    var y = padding.top
    var x = padding.left
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    
    children.withFilter{_.isVisible}.foreach{c=>
      c.doMeasure()
      c.doLayout()
      // Each child is centred vertically and the next starts 5 pixels after it, matching the
      // measured gap.
      c.offset(x, y + h/2 - c.scroll.h/2)
      x += (c.scroll.w + 5)
    }
  }
  
  // 選択中のラジオ項目
  def selectedItem:Option[RadioToggler] = {
    // Returns the first checked radio child in append order, or None if none is checked.
    children.collect{case a:RadioToggler =>a}.find(_.isCheck)
  }
  
  /**
   * Called from the editors' events, so that touching the date or time also selects the
   * explicit-date option.
   */
  private def checkRadioDate() {
    radioNycl.isCheck = false
    radioDay.isCheck = false
    radioMonth.isCheck = false
    radioDate.isCheck = true
    
    repaint()
  }
  
  /** --------------------------------------------------
   *   指定日付文字列を、日付と時間のコンポーネントにわりあて。
   * --------------------------------------------------- */
  private def setDateTimeAsText(s:String){
    
    // Takes the date from characters 0–9 and the time from 11–18. This is the layout getValue
    // produces: date text, a space, then HMS text. Shorter input throws.
    def toRDate(dateValue:String):RDate = new RDate(dateValue.substring(0, 4).toInt, dateValue.substring(5, 7).toInt, dateValue.substring(8, 10).toInt)
    
    dateCompo.setValue(toRDate(s.substring(0, 10)))
    timeCompo.setValue(RTime.parse(s.substring(11, 19)))
  }
  
  def setValue(valueOpt:Option[Any]){
    valueOpt match {
    case Some(value) => 
      value match {
      case "NYCL" =>
        radioNycl.isCheck = true
        radioDay.isCheck = false
        radioMonth.isCheck = false
        radioDate.isCheck = false
      case "DAY" =>
        radioNycl.isCheck = false
        radioDay.isCheck = true
        radioMonth.isCheck = false
        radioDate.isCheck = false
      case "MONTH" =>
        radioNycl.isCheck = false
        radioDay.isCheck = false
        radioMonth.isCheck = true
        radioDate.isCheck = false
      // Any other string is treated as date-time text. It is parsed before the radios change, so a
      // parse failure leaves them as they were.
      case date:String =>
        setDateTimeAsText(date)
        
        radioNycl.isCheck = false
        radioDay.isCheck = false
        radioMonth.isCheck = false
        radioDate.isCheck = true
      case _ =>
        radioNycl.isCheck = false
        radioDay.isCheck = false
        radioMonth.isCheck = false
        radioDate.isCheck = false
      }
    case None =>
      radioNycl.isCheck = false
      radioDay.isCheck = false
      radioMonth.isCheck = false
      radioDate.isCheck = false
    }
  }
  
  def getValue:Option[Any] = {
    selectedItem match {
    case Some(`radioNycl`) => Some("NYCL")
    case Some(`radioDay`) => Some("DAY")
    case Some(`radioMonth`) => Some("MONTH")
    case Some(`radioDate`) =>
      val selDate = dateCompo.getAsText()
      // Joins the date text and formatted time with one space, the form setDateTimeAsText reads
      // back.
      val selTime = tool.raptor.fmtForUI.HMS(timeCompo.getValue)
      Some(s"$selDate $selTime")
    case None => None
    }
  }
}
