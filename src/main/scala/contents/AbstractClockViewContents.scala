/*
 * Base for a component that draws the current server time with a "(JST)" suffix, centred over a
 * background chosen from designModel. paint draws nothing until a subclass sets designModel.
 * startTimer keeps at most one repaint timer, and disposeTimer stops it through onPause or
 * onDispose. Subclasses supply fontSize, displaytype and onMeasure, which fitSize reports.
 */
package contents

import app.Fonts
import javax.swing.Timer
import ui.Style
import ui.{StyleCompo, UI}
import ui.UI.Graph
import util.ColorUtil
import desktop.FitModeContent

abstract class AbstractClockViewContents extends StyleCompo with FitModeContent {
  
  def fontSize:Symbol
  var designModel:ClockDesignModel = _
  def displaytype:String // 1:hh:mm:ss , 2:yyyy/mm/dd hh:mm:ss
  
  padding.top = 0
  padding.bottom = 0
  onLayout = () => {}

  var timer:Option[Timer] = None
  override def fitSize:(Int,Int) = onMeasure()
  
  /**
   * Does nothing when no timer exists; clearing the field lets a later startTimer create a fresh
   * one.
   */
  def disposeTimer():Unit = timer.foreach{t =>
    t.stop()
    timer = None 
  }
  /**
   * The isEmpty guard means repeated calls never stack a second repaint timer.
   */
  def startTimer():Unit = if(timer.isEmpty) timer = Some(UI.repeat(100){_ => this.repaint()})
  def onPause():Unit = disposeTimer()
  
  def onDispose() = disposeTimer()
  
  
  override def paint(g:Graph) = {
    if(designModel != null) {
      val bgSetting = ColorSetting.parse(designModel.bg)
      if(bgSetting.isSpecial){
        // Display type "1" takes the 'special_bgs style entry, and every other type takes
        // 'special_bg.
        val bgs = if("1" == displaytype) 'special_bgs else 'special_bg
        // The style entry is cast to a function that prepares g before the fill below.
        val f = Option(style(bgs, null)).map(_.asInstanceOf[Graph => Unit]).getOrElse(null)
        f(g)
        g.fillRoundRect(0,0,client.w,client.h,0)
        
      } else if(bgSetting.color == null) {
        // Neither special nor coloured, so the inherited style painting is used.
        super.paint(g)
      } else {
        g.color = ColorUtil.parse(designModel.bg)
        g.fillRoundRect(0,0,client.w,client.h,0)  
      }
      val setting = ColorSetting.parse(designModel.text)
      g.font = Fonts(fontSize)
      if(setting.color != null) {
        g.color = setting.color 
      } else {
        val f = Option(style('special_txt, null)).map(_.asInstanceOf[Graph => Unit]).getOrElse(null)
        f(g)
      }
      // Type "1" formats through toRTime.toFormatString, and any other type through toYMDHMS.
      val text = (if("1" == displaytype) { tool.raptor.nowOnServerTime.toRTime.toFormatString } else tool.raptor.nowOnServerTime.toYMDHMS) + "(JST)"
      g.draw(text, 0, 0, client.w, client.h, Style.CENTER, Style.CENTER)
    }
  }
  
}
