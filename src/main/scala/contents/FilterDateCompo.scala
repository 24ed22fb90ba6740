/*
 * Shows the selected date as text beside a dropdown arrow, and pops up a calendar when pressed.
 * The calendar's range depends on the filter date type. Picking a day stores it through setValue
 * and fires 'onDateClick with the new date, then remeasures and closes the popup. setValue and
 * setAsText keep selDate and its yyyy/MM/dd text in step, and paint draws that text followed by
 * one of four arrow image states.
 */
package contents

import ui._
import raptor._
import app._
import java.util.Calendar
import assist._

// ***********************************************************************************
//                          Compo:日付フィルター
// ***********************************************************************************
class FilterDateCompo(_id:Symbol, _filterDateType:Int) extends FullStyle with Popupper {
  val launchImg = Images('cmn_dropdown_arrow)
  val imgLen = launchImg.getIconWidth
  val imgHeight = launchImg.getIconHeight
  var labelLen = 0
  var labelHeight = 0
  
  private var selDate:RDate = null
  private var selDateText:String = null
  
  styleId = 'day_picker
  id = _id
  padding(3, 2, 3, 2)
  
  // 横幅はイメージ幅＋文字幅
  onMeasure = { () =>
    // 高さはイメージとフォントの大きい方
    val h = if (labelHeight > imgHeight) labelHeight else imgHeight
    
    // Width is the label's pixel width, a one-pixel gap and the arrow width, so selDateText must
    // be set before measuring.
    labelLen = tool.stringWidth(fm, selDateText)
    labelHeight = fm.height
    
    (labelLen + 1 + imgLen + padding.left_right, h + padding.top_bottom)
  }
  
  onPress{e=>
    e.target.id match {
    case null => 
    case _ =>
      val currTime = tool.raptor.nowOnServerTime()
      
      var filterDateF:RDate = null
      var filterDateT:RDate = null
      
      // Type 0 ends the range today and type 1 ends it tomorrow. Type 2 ends today from an earlier
      // start. Any other type leaves both bounds null, which become None for the calendar.
      _filterDateType match {
      case 0 => // 2008/01/01～当日
        filterDateF = new RDate(2008,1,1)
        filterDateT = currTime.toRDate()
      case 1 => // 2008/01/01～翌日
        filterDateF = new RDate(2008,1,1)
        val cal = currTime.toCalendar()
        cal.add(Calendar.DAY_OF_MONTH, 1)
        filterDateT = RDate(cal)
      case 2 => // 1998/01/01～当日
        filterDateF = new RDate(1998,1,1)
        filterDateT = currTime.toRDate()
      case _ =>
      }
      
      val dayCal = new ScalaCalendar(Option(selDate), true, Option(filterDateF), Option(filterDateT))
      dayCal.on('onDate){e=>
        setValue(e.detail.asInstanceOf[RDate])
        fireEvent(new Event('onDateClick, this, selDate))
        revalidate()
        hidePopup();
      }
      
      popup(dayCal)
      e.consume()
    }
  }
  
  def setValue(d:RDate){
    selDate = d
    // Zero-pads month and day, so month 3 and day 7 become 03 and 07, matching the fixed positions
    // setAsText reads.
    selDateText = "%4d/%02d/%02d".format(d.year, d.month, d.day)
  }
  
  def setAsText(s:String) = {
    // Reads the year from characters 0–3, the month from 5–6 and the day from 8–9; shorter or
    // non-numeric text throws.
    selDate = new RDate(s.substring(0, 4).toInt, s.substring(5, 7).toInt, s.substring(8, 10).toInt)
    selDateText = s
  }
  
  def getAsText():String = selDateText
  
  override def paint(g:Graph){
    super.paint(g)
    
    var x = padding.left
    val y = padding.top
    val h = client.h - padding.top_bottom
    
    g.color = getTextColor
    g.font = font
    g.draw(selDateText, x, y, labelLen, h, Style.CENTER, Style.CENTER)
    x += labelLen
    
    x += 1
    // Image index is 1 while pressed, 3 when hovered and enabled, 2 when disabled, and 0
    // otherwise.
    val n = if (isPress) 1 else if (isRollover && isEnabled) 3 else (if (!isEnabled) 2 else 0)
    launchImg(n).paintIcon(tool.swing, g.sg, x, y + (h - imgHeight) / 2);
  }
}
