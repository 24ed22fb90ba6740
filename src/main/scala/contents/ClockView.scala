/*
 * Window clock content that reads its settings from JSON parameters, rebuilds designModel from the
 * "design" entry and writes it back. onParamApplied runs at init and after each change: it scales
 * the window, reparses the design, saves it and refits the window width to the display type.
 * Pressing starts a drag that moves the enclosing window. The setting screen edits the display
 * type, scale and design, and offers a reset to defaults.
 */
package contents

import ui.Cursor
import ui.DragTracer
import ui.MouseEvent
import ui.PopupRoot
import util.Config
import assist.RowValue._
import assist.IndividualWindowScaleRow
import assist.SettingScreen
import desktop.{Desktop => dt}
import desktop.Content
import desktop.ContentCon
import desktop.ContentSection
import desktop.DividedLayout
import desktop.ScalableWindowContent
import desktop.WindowBase

class ClockView(paramJson: String) extends AbstractClockViewContents with Content with PopupRoot with ScalableWindowContent {
  id = 'clock
  override def kind = "clock"
  override val fontSize: Symbol = 'A22
  /**
   * A missing or non-string value falls back to "1" (hh:mm:ss).
   */
  override def displaytype:String = param.get("displaytype").collect{case x:String => x}.getOrElse("1") 
  
  override def sendCapturePrefix:String = "時計"
  
  styleId = 'clock

  setParamAsJson(paramJson, ClockParts.defaultParam)
  changeTitle("時計")
  
  override def onAttached():Unit = {
    super.onAttached()
    
    // The padding of the DividedLayout is cleared only when the parent chain is ContentCon, then
    // ContentSection, then DividedLayout.
    tryCast[ContentCon](parent).flatMap{conCon =>
      tryCast[ContentSection](conCon.parent).flatMap{conSec => 
        tryCast[DividedLayout](conSec.parent).map{div =>
          div.padding(0,0,0,0)
        }
      }
    }
  }
  override def onInit():Unit = {
    onParamApplied(Content.PA_INIT)
  }
  override def onResume():Unit = {
    applyWindowScale()
    super.startTimer()
  }
  
  // Type "1" is 170 wide and any other type is 280; the height is always 30.
  onMeasure = () => {
    val w = if(displaytype == "1") 170 else 280
    (w, 30)
  }
  
  
  override def onParamApplied(paStatus:Int):Unit = {
    applyWindowScale()
    // Reparsing fills theme defaults, so the save that follows writes the full per-theme map back
    // into param.
    designModel = ClockDesignModel.parse(param.get("design"))
    this.onSaveParam()
    // The window fits the width of the display type.
    Content.windowConOf(this).foreach(_.updateContentFitMode())
  }
  
  override def onMouseMoved(e:MouseEvent ):Unit = {
    super.onMouseMoved(e)
    tool.setCursor(Cursor.Move)
  }
  
  onPressD {(p, event) =>
    tool.getWindowControlerOpt(this).foreach{a =>
      // Outer-style windows that have an outerwin move their own WindowBase; others move the MDI
      // window inside the desktop.
      val isOuterWindow = Seq(dt.WStyleOUTER, dt.WStyleTOOL, dt.WStyleFIXLAYOUT, dt.WStyleTOP).contains(a.style) && a.outerwin != null
      for{
        conCon <- tryCast[ContentCon](parent)
        conSec <- tryCast[ContentSection](conCon.parent)
        div <- tryCast[DividedLayout](conSec.parent)
        winBase <- tryCast[WindowBase](div.parent)
      } yield {
        // The window position at press time, to which each drag delta is added.
        val (sx, sy) = if(isOuterWindow) winBase.windowRect.pos.toTuple2 else div.winCon.mdiwin.windowRect.pos.toTuple2
        val (mouseX, mouseY) = event.posOnLocal(this)
        dragTracer = new DragTracer {
          override def onStart():Unit = {
          }
          
          override def onDrag(dx:Int, dy:Int):Unit = {
            if(isOuterWindow) winBase.moveWindowPosition(sx+dx,sy+dy)
            else {
              val desktop = div.winCon.mdiwin.desktopRect
              // Clamps so the pressed point stays on the desktop; for example, mouseX 20, sx 100
              // and dx -150 give -30, below 0, so x becomes -20.
              val _cx = if(sx+dx+mouseX < 0) -mouseX
                else if(sx+dx+mouseX > desktop.w) desktop.w - mouseX
                else sx+dx
              val _cy = if(sy+dy+mouseY < 0) -mouseY
                else if(sy+dy+mouseY > desktop.h) desktop.h - mouseY
                else sy+dy
              div.winCon.mdiwin.moveWindowPosition(_cx,_cy)
            }
          }
          
          override def onExit():Unit = {
          }
        }
      }
    }
  }

  override def onSaveParam():Unit = {
    param("design") = designModel.toMap
  }
  
  override def getSettingScreen:SettingScreen = {
    val ss = Content.createBaseSetting
    ss.addRow("displaytype", "表示形式", radio(Seq(
        ("1" -> "hh:mm:ss (JST)"),
        ("2" -> "yyyy/mm/dd hh:mm:ss (JST)")
      ))
    )
  
    ss.addRow("windowScale", "表示倍率", new IndividualWindowScaleRow(tool.getWindowControler(this)))
    ss.addRow("design", "デザイン", new ClockParts.DesignRow('design))
    
    ss.footer.addItemSC3('default, "既定値に戻す")
    
    if(!Config.isDEMO) ss.footer.addItemSC2('sendCapture, "キャプチャ送信")
    
    ss.footer.addItemSC2('template, "テンプレートの適用・保存・管理")
    
    ss.footer.onClick {e =>
      e.target.id match {
        case Symbol("default") => 
          // Refills the screen with default parameters merged with the default design colours.
          ss.setParam(ClockParts.defaultParam ++ ClockParts.defaultDesignMap)
          ss.revalidate()
          ss.repaint()
        case _ =>
      }
    }
    ss //return
  }

}
