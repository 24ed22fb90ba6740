/*
 * Edits the four rate colors in a dialog. The panel stacks one Row per color and gives all rows
 * the widest title width so the titles line up. Each row is a radio group that turns its checked
 * item into a string: "#…" for a picked color, "special", or "trans" for the background. Each
 * toggle is re-fired as onChange with that string. show copies the model into the rows, copies
 * rows back into the model on each change and calls the caller's callback. DesignRow opens show
 * from a link and stores the model as a map.
 */
package contents

import ui._
import ui.UI._
import ui.Style._
import util.ColorUtil
import app.ColorTheme

class RateDesignSetting extends StyleCompo {

  /**
   * Shared by every row for the title font and color; reloaded in onChangeStyle.
   */
  var labelStyle = new StyleHelper('label)

  val textCP = new TextColorRow('textCP, "通貨ペアの文字色：")
  val textBID = new TextColorRow('textBID, "BIDの文字色：")
  val textASK = new TextColorRow('textASK, "ASKの文字色：")
  val bgColor = new BGColorRow('bgColor, "背景：")

  appendAll(
    textCP, textBID, textASK, bgColor
  )
    
  val vgap = 12
  onMeasure = () => {
    // The widest title among the rows becomes every row's titleWidth before the rows are measured,
    // so all color controls start at the same x.
    val tw = children.collect{ case x:Row => x.preferredTitleWidth }.max
    children.collect{ case x:Row => x }.foreach{ _.titleWidth = tw }
    children.foreach(_.doMeasure)
    // Row heights plus one vgap between neighbours, e.g. 20 and 30 give 20 + 30 + 12 = 62.
    val h = children.map(_.scroll.h).reduce(_ + _ + vgap)
    val w = children.map(_.scroll.w).max
    (w + padding.left_right, h + padding.top_bottom)
  }

  onLayout = () => {
    val x = padding.left
    val w = client.w - padding.left_right
    var y = padding.top
    children.foreach{ c =>
      c.doLayoutWith(w, -1)
      c.offset(x, y)
      // Advances by the laid-out height, not the measured one, before placing the next row.
      y += c.client.h + vgap
    }
  }

  override def onChangeStyle {
    super.onChangeStyle
    labelStyle.reload
  }

  class Row(_id: Symbol, val title: String) extends Paintable with RadioGroup {
    id = _id
    var titleWidth = 0
    val gap = 12
    onMeasure = () => {
      children.foreach(_.doMeasure)
      // Widths plus one gap between each pair, e.g. 40 and 60 give 40 + 60 + 12 = 112.
      val cw = children.map(_.scroll.w).reduce(_ + _ + gap)
      val ch = children.map(_.scroll.h).max
      val w = titleWidth + gap + cw + padding.left_right
      val fm = labelStyle.fontMetrics(tool)
      // Never shorter than one line of the label font, even when the controls are smaller.
      val h = ch.max(fm.height) + padding.top_bottom
      (w, h)
    }
    onLayout = () => {
      var x = padding.left + titleWidth + gap
      val y = padding.top
      val h = client.h - padding.top_bottom
      children.foreach{ c =>
        c.doLayout
        // Centers each control vertically in the row's client height.
        c.offset(x, y + (h - c.scroll.h)/2)
        x += c.client.w + gap
      }
    }
    def preferredTitleWidth = {
      val fm = labelStyle.fontMetrics(tool)
      tool.stringWidth(fm, title)
    }

    /**
     * The title is drawn right-aligned inside the titleWidth column at the left, so the text ends
     * next to the controls.
     */
    override def paint(g: Graph) {
      super.paint(g)
      val x = padding.left
      val y = padding.top
      val h = client.h - padding.top_bottom

      g.color = labelStyle.textColor(this)
      g.font = labelStyle.font
      g.draw(title, x, y, titleWidth, h, RIGHT, CENTER)
    }
  }

  class TextColorRow(_id: Symbol, _title: String) extends Row(_id: Symbol, _title: String) {
    /**
     * Empty when the theme has no rate_custom_info style or no special_title, and then the special
     * item is never appended.
     */
    val specialText = ColorTheme.style('rate_custom_info)
    .map(_.asString('special_title, "")).getOrElse("")
    val special = new RadioItem('special, specialText)
    special.isCheck = false
    /**
     * With no special choice, single is a NoIconRadioItem that only lays out its child color
     * button.
     */
    val single = if (specialText.isEmpty) {
      new NoIconRadioItem('single)
    } else {
      new RadioItem('single, "")
    }
    val colorBtn = new ColorButton('cl)
    // Picking a color also checks single, so the new color becomes the row's value.
    colorBtn.onChange{ cl =>
      single.setCheck
    }
    single.append(colorBtn)

    // The toggle is consumed and re-fired as onChange with this row as target, which is what
    // show's listener checks for.
    on('onToggle) {e =>
      fireEvent(new Event('onChange, this, getValue))
      e.consume
    }

    append(single)
    if (!specialText.isEmpty) {
      append(special)
    }

    /**
     * Any value not starting with "#" checks special; the color button keeps its previous color.
     */
    def setValue(v: String) {
      if(v.startsWith("#")) {
        colorBtn.setColor(ColorUtil.parse(v))
        single.setCheck
        repaint
      } else {
        special.setCheck
      }
    }
    /**
     * The color string is returned only when single alone is checked; every other state reads as
     * "special".
     */
    def getValue = {
      (single.isCheck, special.isCheck) match {
        case (true, false) => ColorUtil.toString(colorBtn.getColor)
        case _ => "special"
      }
    }

  }

  class BGColorRow(_id: Symbol, _title: String) extends Row(_id: Symbol, _title: String) {
    private val specialText = ColorTheme.style('rate_custom_info)
    .map(_.asString('bgspecial_title, "")).getOrElse("")
    val special = new RadioItem('special, specialText)
    special.isCheck = false
    val trans = new RadioItem('special, "透明")
    val single = new RadioItem('single, "")
    val colorBtn = new ColorButton('cl)
    colorBtn.onChange{ cl =>
      single.setCheck
    }
    single.append(colorBtn)

    // Works as in TextColorRow; the value can also be "trans".
    on('onToggle) {e =>
      fireEvent(new Event('onChange, this, getValue))
      e.consume
    }

    append(single)
    append(trans)
    if (!specialText.isEmpty) {
      append(special)
    }

    /**
     * "special" checks special; any other value without "#" checks the transparent item.
     */
    def setValue(v: String) {
      if(v.startsWith("#")) {
        colorBtn.setColor(ColorUtil.parse(v))
        single.setCheck
        repaint
      } else if(v == "special") {
        special.setCheck
      } else {
        trans.setCheck
      }
    }
    /**
     * Both unchecked means trans is selected, so that case and any other mixed state give "trans".
     */
    def getValue = {
      (single.isCheck, special.isCheck) match {
        case (true, false) => ColorUtil.toString(colorBtn.getColor)
        case (false, true) => "special"
        case _ => "trans"
      }
    }

  }

  /**
   * Lays its visible children out in a line, left to right, with no left padding.
   */
  class NoIconRadioItem(_id: Symbol) extends RadioToggler {
    id = _id
    padding.left = 0
    var hgap = 5

    onMeasure = () => {
      children
        .withFilter{c => c.isVisible}
        .foreach{ c =>
        	c.doMeasure
        }

      var w, h = 0
      if (!children.isEmpty) {
        w += children
          .withFilter{c => c.isVisible}
          .map{c => c.scroll.w}
          .reduce{_ + _ + hgap}
        // One more hgap after the children, e.g. 30 and 20 with hgap 5 give 30 + 20 + 5 + 5 = 60.
        w += hgap
        h = h.max(children
          .withFilter{c => c.isVisible}
          .map{_.scroll.h}.max)
      }

      (w + padding.left_right, h + padding.top_bottom)
    }

    onLayout = () => {
      val y = padding.top
      var cx = padding.left
      val h = client.h - padding.top_bottom
      children.withFilter{c => c.isVisible}.foreach{ c =>
        c.doLayoutWith(-1, h)
        c.offset(cx, y)
        cx += c.scroll.w + hgap
      }
    }
  }
}

object RateDesignSetting {
  /**
   * The gear's row of a rate panel's design: the link opens the design dialog on the row's model,
   * each change is handed to onChange, and the value is the model's map (RateDesignModel.parse/toMap).
   */
  class DesignRow(onChange: RateDesignModel => Unit) extends assist.RowValue {
    private var model = RateDesignModel()
    val link = LinkLabel("デザインの設定", 'link_label)
    // onChange is called again with the same model instance after each change made in the dialog.
    link.onClick { _ => show(tool, model)(onChange(model)) }
    append(link)
    Layout.setHorizontalLayoutTo(this, 0)

    /**
     * Replaces the model, so a dialog already open keeps editing the old instance.
     */
    def setValue(v: Option[Any]): Unit = model = RateDesignModel.parse(v)
    def getValue(): Option[Any] = Some(model.toMap)
  }

  def show(tool: UITool, model: RateDesignModel)(onChange: =>Unit) {

    val con = new RateDesignSetting

    var listener: ListenerHandler = null

    // The listener is removed first, so the toggles fired by setValue do not write half-set values
    // back into the model. It is added again inside runOnUI after the values are set.
    def modelToEditor {
      if (listener != null) {
        listener.remove
        listener = null
      }
      con.textCP.setValue(model.textCP)
      con.textBID.setValue(model.textBID)
      con.textASK.setValue(model.textASK)
      con.bgColor.setValue(model.bg)
      runOnUI{
        listener = con.on('onChange) { e =>
          // Only events whose target is a Row count; other onChange events in the panel are
          // ignored.
          if (e.target.isInstanceOf[con.Row]) {
            editorToModel
            onChange
          }
        }
      }
    }

    // The setters write into the theme that is active now, so the other themes stay as they were.
    def editorToModel = {
      model.textCP = con.textCP.getValue
      model.textBID = con.textBID.getValue
      model.textASK = con.textASK.getValue
      model.bg = con.bgColor.getValue
    }

    modelToEditor

    val box = new SimpleDialogBox(true)
    box.title = "デザインの設定"
    box.contents = con
    
    box.btnBase.addItemSC3('way2, "カスタマイズをリセット")  
    box.btnBase.addItemC2('close, "OK")

    // Cancel and OK only close the box, because edits already reached the model as they were made.
    box.btnBase.onClick{e=>
      Option(e.target.id).foreach{
        case Symbol("cancel") =>
          box.close(e.target)
        case Symbol("way2") =>
          // init(Map.empty) drops the customizations of every theme, not just the active one. The
          // editor is then refilled and the caller told.
          model.init(Map.empty)
          modelToEditor
          onChange
        case Symbol("close") =>
          box.close(e.target)
        case _ =>
      }
    }

    tool.showBox(box, (d,c) => {})
  }
}
