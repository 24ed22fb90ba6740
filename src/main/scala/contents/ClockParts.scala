/*
 * Builds the settings rows for a clock design, where text and background colours are chosen with
 * radio items and a colour button. DesignRow stacks a TextColorRow above a BGColorRow and keeps
 * the whole per-theme map it was given in p. setValue reads only the active theme's entry into the
 * two rows. getValue rebuilds the model from p and overwrites "text_color" and "bg" with the rows'
 * current answers. Each row re-fires its radio toggles as onChange events carrying its current
 * value.
 */
package contents

import app.ColorTheme
import assist.RowValue
import ui._
import util.ColorUtil

//部品
object ClockParts {

  val defaultParam = Map[String, Any](
    "displaytype" -> "1",
    "windowScale" -> Map("t" -> "0", "s" -> 100)
  )

  /**
   * Holds the map form of the model that ClockDesignModel.parse gives when no stored map is
   * passed.
   */
  val defaultDesignMap = Map[String, Any](
    "design" -> ClockDesignModel.parse(None).toMap
  )

  object DesignRow {
    //タイトル共通サイズ
    val titleW = 60
  }

  class DesignRow(_id: Symbol) extends RowValue with Layout.CenterOffsetValue {
    //色
    val txtRow = new TextColorRow('text_color)
    val bgRow = new BGColorRow('bg)

    //作業用データ
    var p: Map[String, Map[String, String]] = Map()

    append(txtRow)
    append(bgRow)

    //表示サイズ
    val lineGap = 8
    // Width is fixed at 400; height is the children's heights plus padding and lineGap, e.g. rows
    // of 24 and 24 with top_bottom 10 give (400, 66).
    onMeasure = { () =>

      children.foreach(_.doMeasure())

      val h = children.map(_.scroll.h).sum

      (400, h + padding.top_bottom + lineGap)
    }

    onLayout = { () =>
      children.foreach(_.doLayout())

      txtRow.offset(0, 0)
      txtRow.doLayoutWith(client.w, -1)

      // The background row sits below the text row's height plus lineGap, and both rows are
      // stretched to this row's client width.
      bgRow.offset(0, txtRow.client.h + lineGap)
      bgRow.doLayoutWith(client.w, -1)

    }

    //中心オフセットY
    override def getCenterOffsetY() = 8

    /**
     * A map is accepted only if it has an entry for the active theme code; otherwise p is left as
     * it was and both rows are reset from None.
     */
    override def setValue(v: Option[Any]) {
      val curCode = ColorTheme.getActiveThemeCode

      //状態確認
      v match {
        case Some(map: Map[String, Map[String, String]] @unchecked) if map.get(curCode).isDefined => {
          p = map
          //カレントテーマのマップを使用
          val curMap = map(curCode)
          txtRow.setValue(curMap.get("text_color"))
          bgRow.setValue(curMap.get("bg"))
          repaint()
        }
        case _ => {
          // With None, the text row checks its special item and the background row checks
          // transparent.
          txtRow.setValue(None)
          bgRow.setValue(None)
        }
      }
    }
    override def getValue() = {
      // Parsing the whole of p keeps the other themes' entries in the value that is returned.
      val model = ClockDesignModel.parse(Some(p))

      model.setValue("text_color", txtRow.getValue().getOrElse(""))
      model.setValue("bg", bgRow.getValue().getOrElse(""))

      Some(model.toMap)
    }
  }

  class TextColorRow(_id: Symbol) extends RowValue with RadioGroup {
    val label = Label("文字色", 'label)
    append(label)

    /**
     * This is empty when the theme has no such style or title, and an empty title hides the
     * special item and gives single a plain item with no toggle.
     */
    val specialText = ColorTheme.style('rate_custom_info).map(_.asString('special_title, "")).getOrElse("")
    val special = new RadioItem('special, specialText)
    special.isCheck = false

    val single = if (specialText.isEmpty) new NoIconRadioItem('single) else new RadioItem('single, "")
    val colorBtn = new ColorButton('cl)
    // Choosing a colour also selects the colour option.
    colorBtn.onChange { cl =>
      single.setCheck()
    }
    single.append(colorBtn)

    // Toggles are consumed here and re-sent as onChange carrying getValue().
    on('onToggle) { e =>
      //チェック状態の変更
      fireEvent(new Event('onChange, this, getValue()))
      e.consume()
    }
    append(single)
    if (!specialText.isEmpty) {
      append(special)
    }

    //表示サイズ
    onMeasure = { () =>

      children.foreach(_.doMeasure())

      val w = children.map(_.scroll.w).sum
      val h = children.map(_.scroll.h).max

      (w + padding.left_right, h + padding.top_bottom)
    }

    onLayout = { () =>
      children.foreach(_.doLayout())
      var x = 0
      label.offset(x, 0)
      x += DesignRow.titleW
      single.offset(x, 0)
      // The offsets are fixed: label at 0, colour item at 60, special at 140.
      x += 80
      special.offset(x, 0)
    }

    override def setValue(v: Option[Any]) {
      v match {
        // Only strings starting with "#" count as colours; anything else, "special" included,
        // checks the special item.
        case Some(s: String) if s.startsWith("#") => {
          colorBtn.setColor(ColorUtil.parse(s))
          single.setCheck()
          repaint()
        }
        case _ => {
          special.setCheck()
        }
      }
    }

    override def getValue(): Option[String] = {
      val singleChecked = single.isCheck
      // A hidden special item counts as unchecked, so the result is a colour string only when
      // single is checked, and "special" in every other case.
      val specialChecked = !specialText.isEmpty && special.isCheck

      //ラジオボタンで判断
      val ret = if (singleChecked && !specialChecked) {
        ColorUtil.toString(colorBtn.getColor())
      } else {
        "special"
      }
      Some(ret)
    }
  }

  class BGColorRow(_id: Symbol) extends RowValue with RadioGroup {

    val label = Label("背景", 'label)
    append(label)

    private val specialText = ColorTheme.style('rate_custom_info).map(_.asString('bgspecial_title, "")).getOrElse("")
    val special = new RadioItem('special, specialText)
    special.isCheck = false

    val trans = new RadioItem('special, "透明")
    val single = new RadioItem('single, "")
    val colorBtn = new ColorButton('cl)
    colorBtn.onChange { cl =>
      single.setCheck()
    }
    single.append(colorBtn)

    on('onToggle) { e =>
      //チェック状態の変更
      fireEvent(new Event('onChange, this, getValue()))
      e.consume()
    }
    append(single)
    append(trans)
    if (!specialText.isEmpty) {
      append(special)
    }

    //表示サイズ
    onMeasure = { () =>

      children.foreach(_.doMeasure())

      val w = children.map(_.scroll.w).sum
      val h = children.map(_.scroll.h).max

      (w + padding.left_right, h + padding.top_bottom)
    }

    onLayout = { () =>
      children.foreach(_.doLayout())
      var x = 0
      label.offset(x, 0)
      x += DesignRow.titleW
      single.offset(x, 0)
      x += 80
      trans.offset(x, 0)
      x += 80
      // The items sit at 60, 140 and 220.
      special.offset(x, 0)
    }

    override def setValue(v: Option[Any]) {
      v match {
        case Some(s: String) if s.startsWith("#") => {
          colorBtn.setColor(ColorUtil.parse(s))
          single.setCheck()
          repaint()
        }
        // Any other value that is not a hex colour, None included, falls through to transparent.
        case Some("special") => {
          special.setCheck()
        }
        case _ => {
          //透明が初期値
          trans.setCheck()
        }
      }
    }

    override def getValue(): Option[String] = {

      val singleChecked = single.isCheck
      val specialChecked = !specialText.isEmpty && special.isCheck

      //ラジオボタンで判断
      val ret = if (singleChecked && !specialChecked) {
        ColorUtil.toString(colorBtn.getColor())
      } else if (!singleChecked && specialChecked) {
        "special"
      } else {
        "trans"
      }
      Some(ret)
    }
  }

  //ラジオボタン(トグル表示なし版)
  class NoIconRadioItem(_id: Symbol) extends RadioToggler {
    id = _id
    // With no toggle icon, no left padding is reserved.
    padding.left = 0
    var hgap = 5

    onMeasure = { () =>
      children.withFilter(_.isVisible).foreach(_.doMeasure())

      var w, h = 0
      if (!children.isEmpty) {
        val ow = w
        // The widths of visible children are joined with hgap and one more hgap is added, e.g. 40
        // and 30 give 40+30+5+5 = 80.
        w += children.withFilter(_.isVisible).map(_.scroll.w).reduce(_ + _ + hgap)
        w += hgap
        h = h.max(children.withFilter(_.isVisible).map(_.scroll.h).max)
      }
      (w + padding.left_right, h + padding.top_bottom)
    }

    // Visible children are placed left to right from padding.left. Each gets the inner height, and
    // the next x moves on by the child's width plus hgap.
    onLayout = { () =>
      val y = padding.top
      var cx = padding.left
      val h = client.h - padding.top_bottom
      children.withFilter(_.isVisible).foreach { c =>
        c.doLayoutWith(-1, h)
        c.offset(cx, y)
        cx += c.scroll.w + hgap
      }
    }
  }
}
