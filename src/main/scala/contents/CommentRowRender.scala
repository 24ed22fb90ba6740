/*
 * Renders CommentRow cells as strings by mapping each column symbol to a field of the underlying
 * CommentData; any other row type shows empty cells.
 */
package contents

import app.CommentData
import ui._
import raptor._

class CommentRowRender(table: Table) extends SimpleRowRender(table) {

  /**
   * A column symbol outside the listed ones raises a MatchError when the returned function is
   * called.
   */
  override def getValue(row: RowData) =
    row match {
      case r: CommentRow =>
        (columnID: Symbol) => {
          columnID match {

            case 'currency =>
              r.src.cp
            case 'rate =>
              Option(r.src.rate).map(_.toString()).getOrElse("")
            case 'insertDate =>
              r.src.insertDateForList.map(tool.raptor.fmtForUI.YMDHM(_)).getOrElse("")
            case 'repeatTime =>
              // For example, hour 9, minute 5 and alertBeforeMinutes 10 give "09:05   10分前"; a
              // zero alert drops the suffix.
              if (r.src.location == CommentLocationType.Repeat) {
                val timeStr = f"${r.src.repeatTime.hour}%02d:${r.src.repeatTime.minute}%02d"
                val minuteStr = if (r.src.alertBeforeMinutes == 0) ""
                  else s"   ${r.src.alertBeforeMinutes}分前"
                timeStr + minuteStr
              } else ""
            case 'display =>
              r.src.display.text
            case 'comment =>
              r.src.comment
            case 'displayAshi =>
              displayAshiText(r.src)
          }
        }
      case _ =>
        (columnID: Symbol) => ""
    }

  // TICK is never listed among the selected ashi types
  private def displayAshiText(c: CommentData): String =
    if(c.displayAllAshi)
      "全て"
    else
      // Labels follow the order of RCAshiType.values, not the order stored in displayAshi; when
      // nothing is selected this yields an empty string.
      RCAshiType.values.filter(a => a != RCAshiType.TICK && c.displayAshi.contains(a)).map(_.text).mkString(",")
}
