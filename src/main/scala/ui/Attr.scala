/*
 * Mixin traits that read colors, fonts and icons from a named theme style and paint a component's
 * background and border with them. StyleCompo resolves styleId through ColorTheme when the
 * component is attached or when setStyle is called, then onChangeStyle copies values out of the
 * style. Each subtrait overrides onChangeStyle and calls super first, so its own keys are read
 * after the base colors are set. FullStyle and StyleHelper pick colors by enabled, press and
 * rollover state. Attr is a symbol-keyed map with a caller-supplied default that can chain to a
 * prototype.
 */
package ui

import java.awt.Color
import javax.swing.ImageIcon
import app.{ColorTheme, FontInfo, Icon}
import ui.UI.Graph
import util.{Log, Property}

trait StyleCompo extends Paintable{
  isNeedPaint=true
  
  var styleId:Symbol = _
  var style:Style =Style.empty
  var background:Color = _
  var border:Color = _
  var color:Color = _
  
  /**
   * Runs super first, then resolves the style only when an id was set; without an id, style stays
   * Style.empty and onChangeStyle still runs, so subtrait overrides read from the empty style.
   */
  abstract override def onAttached(): Unit ={
    super.onAttached()

    if(styleId != null){
      style =  ColorTheme.style(styleId) match{ case Some(a) => a case None => Log.err("StyleCompo",s"Not found style:$styleId") ;  null }

    }
    onChangeStyle()
  }

  /**
   * Colors are copied only when an id is set; otherwise values assigned directly to the fields are
   * kept, and a null field means that layer is not painted.
   */
  def onChangeStyle(): Unit = {
    if(styleId != null){
      background = style.asColor('bg,null)
      border = style.asColor('border,null)
      color = style.asColor('color,null)
    }
  }

  /**
   * Resolves the new style and reapplies it at once, so it works whether or not the component is
   * already attached.
   */
  def setStyle(_styleId:Symbol): Unit = {
    styleId = _styleId
    style =  ColorTheme.style(styleId) match{ case Some(a) => a case None => Log.err("StyleCompo",s"Not found style:$styleId") ;  null }
    onChangeStyle()
  }

  /**
   * Fills and outlines after super.paint, at the client area shifted by the scroll offset; the
   * outline uses w-1 and h-1 because drawRect covers one pixel more than its size, e.g. a 100-wide
   * client is outlined across columns 0 to 99.
   */
  abstract override def paint(g:Graph): Unit ={
    super.paint(g)

    if(background!=null){
      g.color = background
      g.sg.fillRect(scrollLeft, scrollTop, client.w, client.h)
    }
    if(border!=null){
      g.color = border
      g.sg.drawRect(scrollLeft, scrollTop, client.w - 1 , client.h - 1)
    }
  }
}

//-----------------------------------------------------------------------------------------------
//  Helper
//-----------------------------------------------------------------------------------------------

trait MultiStyle extends StyleCompo{
  var styleHelpers:IndexedSeq[StyleHelper] = _
  var styleHelper:StyleHelper = _

  /**
   * Builds one helper per id and activates the first; with no ids, index 0 is out of range and
   * throws. The helpers are not reloaded here, so their styles fill in only when onChangeStyle
   * runs.
   */
  def setStyleIDs(id:Symbol*): StyleHelper ={
    styleHelpers = id.map(new StyleHelper(_)).toIndexedSeq
    activateStyle(0)
  }

  /**
   * Refreshes the base colors first, then reloads every helper from the theme.
   */
  override def onChangeStyle(): Unit ={
    super.onChangeStyle()
    styleHelpers.foreach(_.reload())
  }

  /**
   * Copies only the helper's id and style into the base fields; background, border and color keep
   * their old values until onChangeStyle runs again.
   */
  def activateStyle(index:Int):StyleHelper={
    styleHelper = styleHelpers(index)

    styleId = styleHelper.styleId
    style = styleHelper.style
    styleHelper
  }
}

trait FontStyle extends StyleCompo {
  var disableColor: Color = _
  private var _font: FontInfo = _
  private var _fm: FontMetrics = _

  /**
   * Font and metrics go through fonter, whose default reads the private fields filled by
   * onChangeStyle; replacing fonter redirects both.
   */
  def font: FontInfo = fonter.font
  def fm:FontMetrics = fonter.fm

  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    disableColor = style.asColor('disable_color,null)
    _font = style.asFont('font)
    _fm = tool.getFontMetrics(_font)
  }


  /**
   * A disabled component uses disableColor, falling back to color when that key is missing.
   */
  def getTextColor(): Color = {
    val cl = if (!isEnabled) {
      disableColor
    } else null

    Option(cl).getOrElse(color)
  }

  var fonter: Fonter = new Fonter {
    override def font: FontInfo = _font
    override def fm: FontMetrics = _fm

  }

}

trait IconStyle extends StyleCompo{

  /**
   * Change this before the style loads to read the icon from another key.
   */
  var iconStyleKey:Symbol = 'icon
  var icon:Icon = _

  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    icon = style.asImage(iconStyleKey)
  }
}

trait FullStyle extends StyleCompo with Rolloverable{

  var icon:Icon = _
  var disableColor:Color =_
  var disableBorder:Color =_
  var disable:Color =_

  var bgActive:Color =_
  
  var strongColor:Color = _
  var strongBorder:Color =_
  var strong:Color =_

  var pressColor:Color=_
  var pressBorder:Color=_
  var press:Color=_

  var font:FontInfo = _
  var fm:FontMetrics = _

  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    icon = style.asImage('icon)
    disableColor = style.asColor('disable_color,null)
    disableBorder = style.asColor('disable_border,null)
    disable = style.asColor('disable,null)

    bgActive = style.asColor('bg_active,null)
    strongColor = style.asColor('rollover_color,null)
    strongBorder = style.asColor('rollover_border,null)
    strong = style.asColor('rollover,null)
    pressColor = style.asColor('press_color,null)
    pressBorder = style.asColor('press_border,null)
    press = style.asColor('press,null)
    font = style.asFont('font)
    fm = tool.getFontMetrics(font)
  }

  /**
   * Always false here, so the bgActive branch of getBgColor is taken only when a subclass
   * overrides this.
   */
  def isActive:Boolean = {false}

  def isStrong:Boolean = isRollover

  /**
   * Precedence is disabled, then rollover, then press; an enabled, pressed, rolled-over button
   * with a rollover color gets strongColor.
   */
  def getTextColor(): Color = {
    val cl = if (!isEnabled) {
      disableColor
    } else if (isRollover && strongColor != null) {
      strongColor
    }else if(isPress && pressColor != null){
      pressColor
    }else null

    Option(cl).getOrElse(color)
  }

  /**
   * Unlike the text color, press wins first here; a disabled but pressed component with a press
   * color gets press.
   */
  def getBgColor():Color={

    if (isPress && press !=null ) {
      press
    }else if(isStrong && isEnabled && strong !=null){
      strong
    }else if(isActive && bgActive != null){
      bgActive
    }else if (!isEnabled && disable != null){
      disable
    }else background
  }

  def getBorderColor():Color={
    if (isPress && pressBorder != null ) {
      pressBorder
    }else if(isStrong && isEnabled && strongBorder != null ){
      strongBorder
    }else if (!isEnabled && disableBorder != null){
      disableBorder
    }else border
  }

  def getIconImage():ImageIcon={
    // Icon index: pressed 1, enabled rollover 3, disabled 2, otherwise 0; pressed while disabled
    // still gives 1.
    val n = if (isPress) 1 else if(isRollover && isEnabled) 3 else if(!isEnabled)2 else 0
    icon(n)
  }

  abstract override def paint(g: Graph): Unit = {
    super.paint(g)

    val bg = getBgColor()
    val bd = getBorderColor()

    // A border is drawn only together with a background; with both set, the fill shrinks by one
    // pixel so the outline sits on its edge.
    if(bg!=null&& bd ==null){
      g.color = bg
      g.sg.fillRect(scrollLeft, scrollTop, client.w, client.h)
    }else if(bg!=null&& bd!=null){
      g.color = bg
      g.sg.fillRect(scrollLeft, scrollTop, client.w-1, client.h-1)
      g.color = bd
      g.sg.drawRect(scrollLeft, scrollTop, client.w-1, client.h-1)
    }

  }
}

trait FullErrorStyle extends FullStyle{
  private var _isError:Boolean = false
  var errorStyleId:Symbol = 'error_text
  var errorStyle:Style = _

  def isError:Boolean = _isError
  def isError_=(f:Boolean) {_isError = f}
  override def onChangeStyle(): Unit ={
    super.onChangeStyle()
    // get throws if the theme has no style for errorStyleId.
    errorStyle = ColorTheme.style(errorStyleId).get
  }

  /**
   * Error colors replace the normal ones only while enabled; a disabled component in error shows
   * the disabled colors.
   */
  override def getTextColor(): Color = {
    if(isError && isEnabled) {
      errorStyle.asColor('color_error)
    }else super.getTextColor()
  }

  override def getBgColor(): Color ={
    if(isError && isEnabled) {
      errorStyle.asColor('bg_error)
    }else super.getBgColor()
  }

}

class StyleHelper(var styleId:Symbol = null){
  var style:Style =_
  var color:Color = _
  var border:Color = _
  var font:FontInfo = _
  var bg:Color = _
  var errorColor:Color = _
  var errorBg:Color = _


  /**
   * If the theme lacks styleId, nothing changes and the fields keep their previous values.
   */
  def reload(): Unit ={
    ColorTheme.style(styleId).foreach{ s=>
      style = s
      color = style.asColor('color)
      border = style.asColor('border)
      font = style.asFont('font)
      bg = style.asColor('bg)
      errorColor = style.asColor('color_error,null)
      errorBg = style.asColor('bg_error,null)
    }
  }

  /**
   * Precedence is disabled, then press, then rollover, with color as the fallback when a key
   * yields null.
   */
  def textColor(c:Compo): Color ={
    val cl = if(!c.isEnabled) style.asColor('disable_color)
    else if(c.isPress) style.asColor('press_color)
    else if(c.isRollover) style.asColor('rollover_color)
    else null

    Option(cl).getOrElse(color)
  }

  def bgColor(c:Compo):Color={
    val cl =if (!c.isEnabled) style.asColor('disable)
    else if(c.isPress) style.asColor('press)
    else if(c.isRollover) style.asColor('rollover)
    else null

    Option(cl).getOrElse(bg)
  }

  def borderColor(c:Compo):Color={
    val cl =if (!c.isEnabled) style.asColor('disable_border)
    else if(c.isPress) style.asColor('press_border)
    else if(c.isRollover) style.asColor('rollover_border)
    else null

    Option(cl).getOrElse(border)
  }
  def iconImage(c:Compo):ImageIcon={
    // Same index mapping as FullStyle.getIconImage, read from the helper's own style.
    val n = if (c.isPress) 1 else if(c.isRollover && c.isEnabled) 3 else if(!c.isEnabled)2 else 0
    style.asImage('icon)(n)
  }

  def drawBG(g:Graph,c:Compo): Unit ={
    g.color = bgColor(c)
    g.sg.fillRect(c.scrollLeft, c.scrollTop, c.client.w, c.client.h)
  }

  def drawBorder(g:Graph,c:Compo):Unit={
    g.color = borderColor(c)
    g.sg.drawRect(c.scrollLeft, c.scrollTop, c.client.w-1, c.client.h-1)
  }

  /**
   * Uses the font loaded by the last reload.
   */
  def fontMetrics(tool:UITool) = tool.getFontMetrics(font)
}

class StyleHelperList{
  var styleHelpers:IndexedSeq[StyleHelper] = _

  def setStyleIDs(id:Symbol*): Unit ={
    styleHelpers = id.map(new StyleHelper(_)).toIndexedSeq
  }

  def reload(): Unit ={
    styleHelpers.foreach(_.reload())
  }

  def apply(index:Int):StyleHelper= styleHelpers(index)
}

//-----------------------------------------------------------------------------------------------
//  Attribute
//-----------------------------------------------------------------------------------------------
class Attr( val attrMap :Map[Symbol, Any]) extends Property{

  /**
   * whenNull is by-name, so it is evaluated only when the key is absent.
   */
  def apply(k: Symbol = null, whenNull : => Any): Any = {
    attrMap.get(k) match {
      case Some(a) => a
      case None => whenNull
    }
  }
}

object Attr{
  val empty = new Attr(Map.empty)
  def apply(plist:(Symbol,Any)*) = new Attr(plist.toMap)
  // keys missing here fall back to the prototype
  def apply(proto:Attr, plist:(Symbol,Any)*) = new Attr(plist.toMap){
    // Delegating to the prototype's apply lets chains of prototypes resolve one level at a time.
    override def apply(k: Symbol, whenNull: => Any): Any = attrMap.get(k) match {
      case Some(a) => a
      case None => proto(k, whenNull)
    }
  }

}

//-----------------------------------------------------------------------------------------------
//  etc
//-----------------------------------------------------------------------------------------------
trait Fonter{
  /**
   * Lets FontStyle's font source be swapped without touching its style fields.
   */
  def font:FontInfo
  def fm:FontMetrics
}
