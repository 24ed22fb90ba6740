/*
 * Edits one chart design setting as a row of controls: a visibility check box, a title label, a
 * color button, size and icon-size pickers, and a line-type picker. The values live in a mutable
 * copy of the given map. Each optional control appears only when its key is present: "e" for the
 * check box, "c" for color, "s" for size, "i" for icon size and "l" for line type. Every edit
 * writes into param, then fires 'onChange with this editor as source, so listeners read param
 * afterwards. Visible children are placed left to right with a 5-pixel gap.
 */
package chart

import java.awt.Color

import assist.ColorChooser
import ui.Style._
import ui._
import util.ColorUtil

import scala.collection.mutable

class DesignParamEditor(designParam:Map[String,Any],_id:Symbol,labelTitle:String,withAlphaColor:Boolean = false)
  extends FullStyle with PopupRoot {

  styleId  = 'chart_design_item
  id = _id

  private val gap = 5

  /**
   * An insertion-ordered copy, so edits never write to the caller's map.
   */
  val param = mutable.LinkedHashMap[String,Any]()
  param ++=  designParam

  private val checkBox = new CheckBox('visible,Attr('text -> ""))
  checkBox.isVisible = param.contains("e")
  // A missing "e" reads as unchecked.
  checkBox.isCheck = param.getOrElse("e",false).asInstanceOf[Boolean]

  checkBox.onClick{ e=>
    param("e") = checkBox.isCheck
    fireChange
  }
  append(checkBox)

  val paramTitle = new Label(() => labelTitle,'black_label)

  val labelString = labelTitle
  var labelWidth = 0
  paramTitle.onMeasure = () => {
    // A nonzero labelWidth set from outside gives the title a fixed width, so rows of several
    // editors can line up. Zero measures the title text instead.
    if (labelWidth == 0) (tool.stringWidth(fm,labelString),18) else (labelWidth,18)
  }
  append(paramTitle)

  private val colorBtn = new SButton('color,() => "",'menu_des_btn)
  colorBtn.onMeasure = () => (45,18)
  colorBtn.isVisible = param.contains("c")
  colorBtn.onClick{ _=>

    // Alpha is passed to the chooser only when withAlphaColor is set, taken from the button's
    // current background.
    val alphaColor = if(withAlphaColor) Some(colorBtn.background.getAlpha) else None

    ColorChooser.show(this,colorBtn,colorBtn.background,alphaColor)((color:Color) => {
      val cl = color
      // The color is stored as a string, and the button background is updated to show it.
      param("c") = ChartUtil.color2String(cl)
      colorBtn.background = cl
      colorBtn.repaint
      fireChange
    })
  }
  append(colorBtn)

  private val sizeLabel = new FullStyle {
    padding(5, 0, 5, 0)
    styleId = 'technical_setting_line
    onMeasure = () => {
      (45,18)
    }
    override def isVisible = param.contains("s")
    override def paint(g: UI.Graph): Unit = {
      super.paint(g)

      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      // Shows 9 when "s" is absent. The text uses the width left of the drop-down icon, and the
      // icon is drawn only when enabled.
      val text = param.getOrElse("s", 9).asInstanceOf[Int].toString
      g.color = color
      g.font = font
      g.draw(text, x, y, w - icon.getIconWidth, h, LEFT, CENTER)
      if (isEnabled) {
        g.draw(icon, x + w - icon.getIconWidth, y, icon.getIconWidth, h, RIGHT, CENTER)
      }
    }
  }
  append(sizeLabel)

  sizeLabel.onPress { e =>
    val sizes = Seq("9","10","11","12","14","17","22")
    val m = new Menu()
    sizes.foreach{s => m.addItem(Symbol(s),s)}
    val pop = new Popup(m)
    m.onClick { e =>
      Option(e.target.id) match {
        case None =>
        // Each item id is the size text itself, so the symbol name parses back to the number, e.g.
        // '14 becomes 14.
        case Some(symbol) => param("s") = symbol.name.toInt
          fireChange
          pop.close
          repaint
      }
    }
    showAsPulldown(sizeLabel,pop)
  }

  private val iconSizeLabel = new FullStyle {
    padding(5, 0, 5, 0)
    styleId = 'technical_setting_line
    onMeasure = () => {
      (45,18)
    }
    override def isVisible = param.contains("i")
    override def paint(g: UI.Graph): Unit = {
      super.paint(g)

      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      // Same drawing as the size picker, showing 17 when "i" is absent.
      val text = param.getOrElse("i", 17).asInstanceOf[Int].toString
      g.color = color
      g.font = font
      g.draw(text, x, y, w - icon.getIconWidth, h, LEFT, CENTER)
      if (isEnabled) {
        g.draw(icon, x + w - icon.getIconWidth, y, icon.getIconWidth, h, RIGHT, CENTER)
      }
    }
  }
  append(iconSizeLabel)

  iconSizeLabel.onPress { e =>
    val sizes = Seq("9","11","13","15","17","19","21","23","25","27","29","31","33")
    val m = new Menu()
    sizes.foreach{s => m.addItem(Symbol(s),s)}
    val pop = new Popup(m)
    m.onClick { e =>
      Option(e.target.id) match {
        case None =>
        case Some(symbol) => param("i") = symbol.name.toInt
          fireChange
          pop.close
          repaint
      }
    }
    showAsPulldown(iconSizeLabel,pop)
  }

  //ラインタイプ
  private val lineTypeLabel = new FullStyle {
    padding(5, 0, 5, 0)
    styleId = 'technical_setting_line
    onMeasure = () => {
      (90,18)
    }
    override def isVisible = param.contains("l")
    override def paint(g: UI.Graph): Unit = {
      super.paint(g)

      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      // The stored Int stroke value is shown by name, defaulting to the solid stroke.
      val text = Strokes.getStrokeName(param.getOrElse("l", Strokes.SOLID_STROKE).asInstanceOf[Int])
      g.color = color
      g.font = font
      g.draw(text, x, y, w - icon.getIconWidth, h, LEFT, CENTER)
      if (isEnabled) {
        g.draw(icon, x + w - icon.getIconWidth, y, icon.getIconWidth, h, RIGHT, CENTER)
      }
    }
  }
  append(lineTypeLabel)

  lineTypeLabel.onPress{ e =>
    val m = new Menu()
    m.addItem('solid,"通常線")
    m.addItem('dot,"点線")
    m.addItem('chain,"一点鎖線")
    m.addItem('solidb,"太線")
    m.addItem('dotb,"太点線")
    m.addItem('chainb,"太一点鎖線")
    val pop = new Popup(m)
    m.onClick { e =>
      Option(e.target.id) match{
        case None =>
        case Some(symbol) =>
          symbol.name match {
            // Only these six ids are mapped to stroke values. Any other id leaves param unchanged
            // and the popup open.
            case "solid"  |"dot" | "chain" | "solidb" | "dotb" | "chainb" =>
              param("l") = Strokes.getStorkeValue(symbol)
              fireChange
              pop.close
              repaint
            case _ =>
          }
      }
    }
    showAsPulldown(lineTypeLabel,pop)
  }

  onMeasure = () => {
    children.foreach(_.doMeasure)
    // Sums the visible widths with one gap between each pair: widths 20, 60 and 45 give
    // (20+60+5)+45+5 = 135.
    val w = children.filter(_.isVisible).map(_.scroll.w).reduce(_ + _ + gap)
    (padding.left_right + w,padding.top_bottom + 18)
  }

  onLayout = () => {
    var x     = padding.left
    val y     = padding.top
    val w     = client.w - padding.left_right
    val h     = client.h - padding.top_bottom

    // Hidden children take no space. The label uses labelWidth when it is set, and the other
    // children keep their measured size.
    children.filter(_.isVisible).foreach( _ match {
      case label:Label =>
        label.doMeasure
        if(labelWidth != 0){
          label.doLayoutWith(labelWidth,-1)
        } else {
          label.doLayout
        }
        label.offset(x,y)
        x += label.client.w + gap
      case compo =>
        compo.doMeasure
        compo.doLayout
        compo.offset(x,y)
        x += compo.client.w + gap
    })
  }

  /**
   * Merges rather than replaces, so keys missing from designParam keep their old values. Only the
   * check box and color button are refreshed here, while the pickers read param when they paint.
   */
  def setParam(designParam:Map[String,Any]): Unit ={
    param ++= designParam
    checkBox.isCheck = param.getOrElse("e",false).asInstanceOf[Boolean]

    param.getOrElse("c","#000").asInstanceOf[String] match {
      case v if v.startsWith("#") => colorBtn.background = ColorUtil.parse(v)
    }
  }

  private def fireChange = fireEvent(new Event('onChange,null,this))

  override def onAttached(): Unit = {
    super.onAttached()

    if(param.contains("c")){
      // Applies the stored color once attached, so the button shows it from the start.
      colorBtn.background = ColorUtil.parse(param("c").asInstanceOf[String])
    }
  }
}
