/*
 * Radio row for a news date choice: the latest items, or a past date picked in a FilterDateCompo
 * nested in the past item. getValue returns "LATEST", the picked date text, or None, and setValue
 * accepts the same forms.
 */
package contents

import assist.RowValue
import raptor.RDate
import ui.Layout.setHorizontalLayoutTo
import ui.{RadioGroup, RadioItem, RadioToggler}
import scala.reflect.Selectable.reflectiveSelectable

class NewsDateRow(date:RDate) extends RowValue with RadioGroup {
  
  val latest = new RadioItem('latest, "最新100件(自動更新)")
  append(latest)
  
  val past: RadioItem { val calendar: FilterDateCompo } = new RadioItem('past, "過去"){ pastItem =>
    // Clicking the nested calendar also checks the past item.
    val calendar = new FilterDateCompo('past_date, 2) { onClick{ _ => pastItem.setCheck() } }
    append(calendar)
    calendar.setValue(date)
  }
  append(past)
  
  setHorizontalLayoutTo(this, 24)
  
  def selectedItem: Option[RadioToggler] = children.collect{ case a:RadioToggler =>a }.find(_.isCheck)
  
  override def setValue(valueOpt: Option[Any]) {
    valueOpt match {
      case Some(value) => value match {
        case "LATEST" => latest.setCheck()
        // Any other string must follow setAsText's yyyy/MM/dd layout, or the slicing throws after
        // past is checked.
        case date:String => past.setCheck(); past.calendar.setAsText(date)
        case _ => latest.isCheck = false; past.isCheck = false
      }
      case _ => latest.isCheck = false; past.isCheck = false
    }
  }
  
  override def getValue: Option[Any] = this.selectedItem match {
    case Some(`latest`) => Some("LATEST")
    case Some(`past`) => Some(past.calendar.getAsText)
    case _ => None
  }
}
