/*
 * A radio row for the past-chart option: a "don't use" radio and a "use" radio that carries a date
 * picker, laid out horizontally with 5px gaps. setValue and a click on the picker switch the
 * radios. getValue returns the picked date only while "use" is checked, and remembers it in
 * _selectDate. onAttached limits the picker from a fixed 1998 start to the server's current date
 * and seeds the picker from dateValue.
 */
package chart

import assist._
import raptor.RDate
import ui.{Event, RadioGroup, RadioToggler, RadioItem}

class PastDateRowValue(_id:Symbol, dateValue:String) extends RowValue with RadioGroup {

  this.id = 'pastDateRow

  /** 選択中の過去日付 */
  private var _selectDate:RDate = RDate.parse(dateValue)

  val radioNouse = new RadioItem('nouse, "使用しない")
  this.append(radioNouse)
  val radioUse = new RadioItem('use, "")
  this.append(radioUse)
  val datePicker = new DatePickerS {
    // The picker shows its error only while "use" is checked.
    override def isError = super.isError && radioUse.isCheck
  }
  radioUse.append(datePicker)

  // 期間を指定するラジオボタンが選択されていなくても日付選択の処理を始めた場合は
  // 対応するラジオボタンを選択状態にする
  datePicker.on('onDateClick, (e:Event) => {
    radioNouse.isCheck = false
    radioUse.isCheck = true
    this.revalidate()
  })

  // このコントロールに表示する複数のコンポーネントを横方向に配置するので
  // 自分専用のレイアウトを行います
  onMeasure = () => {
    this.children.foreach(_.doMeasure())
    // Widths 80 and 20 give 80+20+5=105; gaps go only between children.
    val w = children.map(_.scroll.w).reduce(_ + _ + 5)
    val h = children.map(_.scroll.h).max
    (w + padding.left_right, h + padding.top_bottom)
  }

  onLayout = () => {
    val y = padding.top
    var x = padding.left
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    children.foreach((c) => {
      c.doMeasure()
      c.doLayout()
      c.offset(x, y)
      // Advances by scroll.w, as onMeasure does, so the positions match the measured width.
      x += c.scroll.w + 5
    })
  }

  /**
   * 選択されている項目を取得します
   * 何も選択されていない場合は None を返します
   * @return 選択されている項目。ただし何も選択されていない場合は None
   */
  def selectedItem:Option[RadioToggler] = children.collect({
    // Picks the first checked toggler among the children; the picker itself is not a direct child.
    case x:RadioToggler => x
  }).find(_.isCheck == true)

  /**
   * 選択されている過去日付を取得します。
   * ラジオボタンで指定日時が選択されていなくても参考情報として直近選択された過去日付を返します。
   * @return 選択されている過去日付の情報
   */
  def selectedHistDateTime:RDate = {
    this._selectDate
  }

  /**
   * 値を設定します
   * None が渡された場合は何も選択されていない状態にします
   * "nouse" 以外の値が渡された場合は「使用する」を選択状態にします
   */
  override def setValue(valueOpt:Option[Any]):Unit = {
    valueOpt match {
      case Some(value) => {
        value match {
          case s:String => {
            s match {
              case "nouse" => {
                radioNouse.isCheck = true
                radioUse.isCheck   = false
              }
              case "use" => {
                radioNouse.isCheck = false
                radioUse.isCheck   = true
              }
              case _ => {
                radioNouse.isCheck = false
                radioUse.isCheck   = true
              }
            }
          }
          // A value that is not a String also selects "use".
          case _ => {
            radioNouse.isCheck = false
            radioUse.isCheck   = true
          }
        }
      }
      case None => {
        radioNouse.isCheck = false
        radioUse.isCheck   = false
      }
    }
  }

  /**
   * 選択されている項目に対応する値を取得します
   * 何も選択されていない場合や「使用しない」が選択されている場合は None を返します
   */
  override def getValue():Option[RDate] = {
    this.selectedItem match {
      case Some(a) if a eq radioNouse => None
      case Some(a) if a eq radioUse   => {
        // Reading the value stores the picked date, so selectedHistDateTime returns the date from
        // the last read.
        this._selectDate = datePicker.selectedDate
        Option(this._selectDate)
      }
      case None => None
    }
  }

  override def onAttached():Unit = {

    // 日付選択で使用する日付情報を作成します。
    // （選択可能な日付の範囲を制限します）
    val nowDate = tool.raptor.nowOnServerTime.toRDate
    val fromDate = new RDate(1998, 1, 1)
    val toDate = nowDate

    // 初期表示時に使用する日付情報を作成します。
    val selectDate = {
      // Only a 10-character value is parsed, with the year, month and day taken from fixed
      // positions 0–3, 5–6 and 8–9. The "---- / -- / --" placeholder used by DataSourceSettings is
      // longer, so the picker starts with no date.
      if (dateValue.length == 10) 
        new RDate(dateValue.substring(0, 4).toInt, dateValue.substring(5, 7).toInt, dateValue.substring(8, 10).toInt)
      else
        null
    }

    // 日付選択ユーティリティを初期化します。
    // 「使用する」を選択時でも日付を未選択状態にすることが可能です。その場合はエラーを表示します。
    val enableWeekEnd = true
    datePicker.initialize(enableWeekEnd, fromDate, toDate)
    datePicker.setSelectedDate(selectDate)
  }

}
