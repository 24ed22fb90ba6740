package contents

import scala.collection.mutable.HashMap

import ui._

object CustomOrderScreenEdit {
  import CustomOrderPartsId._

  // ===============================================================
  abstract class OneItem(partsid:PartsIdVal, setting:HashMap[String,Any]) extends Compo
  {
    def createImageCompo() = {
      // Only an "inputLayout" of exactly "normal" picks the full input image; a missing key or any
      // other value falls back to the simple image.
      if (cso_paramInput == partsid) {
        setting.get("inputLayout") match {       
          case Some("normal") => new ImageCompo('image, Symbol(cso_paramInput.toString()))
          case _ =>              new ImageCompo('image, 'cso_paramInputSimple)
        }
      } else {
        new ImageCompo('image, Symbol(partsid.toString()))
      }
    }
    def getPartsid() = partsid
  }

  
  //---------------------------------------------------------------
  /**
   * 編集中の画面用のパーツ一つの表示(左側)
   * @param partsid パーツID
   */
  class LeftOneItem(
      partsid:PartsIdVal, 
      setting:HashMap[String,Any]
  ) extends OneItem(partsid, setting) 
      with FullStyle 
      with Area51 
  {
    styleId = 'customOrderOneItem
    padding(1,1,1,1)
    
    val hgap = 3
    val label = Label.multi(text(partsid).split("\n"), symbol='customOrderEditTitleText)
    val image = createImageCompo()
    
    append( label)
    append( image )
    
    onAreaEntered{ e => 
        isRollover = true
        repaint() 
    }
    onAreaExited { e => 
        isRollover = false
        repaint() 
    }
    
    /**
     * Left empty on purpose, so the rollover state follows only the area-enter and area-exit
     * handlers.
     */
    override
    def onMouseEntered(e:MouseEvent) {}
    
    override
    def onMouseExited(e:MouseEvent) {}
    
    override
    def onChangeStyle() {
      super.onChangeStyle()
      
      image.onChangeStyle()
    }
    
    override
    def paint(g:UI.Graph) {
      g.sg.setColor( getBorderColor() )
      // The frame surrounds only the image, reaching 10px above and below it, which matches the
      // 10px image inset in onLayout.
      g.sg.drawRect( 0,image.offset.y - 10, client.w-1,image.client.h + 20 )
    } 
    
    onMeasure = () => {
      label.doMeasure()
      image.doMeasure()
      
      ((editPartsWidth + padding.left_right +20, 
        label.scroll.h + image.scroll.h + hgap + 2 
        + padding.top_bottom +20))
    }
    onLayout = () => {
      val x = padding.left
      val y = padding.top
      val h = client.h - padding.top_bottom
      val w = client.w - padding.left_right
      
      label.doMeasure()
      label.doLayout()
      label.offset(x,y)
      
      image.doMeasure()
      image.doLayout()
      image.offset(x + 10 ,
                   y + label.client.h + hgap + 10)
                   
    }
  }
  
  //---------------------------------------------------------------
  /**
   * 編集中の画面表示(左側)
   */
  class LeftGridView extends Compo 
  {
    val max_view_column = 1

    val gapH = 9
    val gapW = 4

    padding(8,8,8,8)
    
    onLayout = new LeftGridViewLayout(this)
    onMeasure = () => {
      // There are rowNum-1 gaps, so with no children the height is the padding minus one gapH.
      val rowNum = children.size
      var h = 0
      children.foreach{ c =>
        c.doMeasure()
        h += c.scroll.h  
      }
       
      ((editPartsWidth * max_view_column) 
       + padding.left_right + (max_view_column -1)*gapW,
       h + padding.top_bottom + (rowNum -1)*gapH)
    }
    
  }

  //---------------------------------------------------------------
  /**
   * 編集中の画面用のパーツ一つの表示(右側)
   * @param partsid パーツID
   */
  class RightOneItem(
      partsid:PartsIdVal,
      setting:HashMap[String,Any]
  ) extends OneItem(partsid, setting)  
      with FullStyle 
      with Area51 
  {
    styleId = 'customOrderOneItem
    private var tooltipText : String = null
  
    override
    def onDetached() {
       super.onDetached() 
       // Clears the hover tooltip so it does not outlive the removed item.
       if (null != tooltipText) {
           tool.swing.setToolTipText(null)
       } 
    }
    
    padding(10,10,10,10)
    
    val image = createImageCompo()
    image.isEnabled = false
    
    append( image )

    val close_btn = new ImageCompo('close, 'btn_close)
    // A high z keeps the close button drawn above the image.
    close_btn.z = 1000
    
    close_btn.isVisible = false
    append(close_btn)

    close_btn.onClick{ e =>
      // The close button fires the same event as a left double-click, so listeners handle both the
      // same way.
      fireEvent(new Event('onDoubleClick, parent, this))
    }

    tooltipText = text(partsid) 

    
    onAreaEntered{ e => 
      isRollover = true
      close_btn.isVisible = true
      // Revalidation is needed because onLayout positions close_btn only while it is visible.
      revalidate()
      
      repaint()
                
      if (null != tooltipText) {
        tool.swing.setToolTipText(tooltipText)
      }
    }
    onAreaExited { e => 
      isRollover = false
      close_btn.isVisible = false
      revalidate()
      repaint()
      
      if (null != tooltipText) {
        tool.swing.setToolTipText(null)
      }
    }
    
    override
    def onChangeStyle() {
      super.onChangeStyle()
      
      image.onChangeStyle()
    }
    
    override
    def onMouseEntered(e:MouseEvent) {}
    
    override
    def onMouseExited(e:MouseEvent) {}
    
    override
    def paint(g:UI.Graph) {
      val x =0
      val y =0
      val w = client.w
      val h = client.h
 
      g.sg.setColor( getBorderColor() )
      g.sg.drawRect(x,y,w-1,h-1)
    } 
    
    override
    def onMousePress(e:MouseEvent) {
      super.onMousePress(e)
      
      val (mx,my) = e.posOnLocal(this)
      val ly = scrollTop + my
      import javax.swing.SwingUtilities._
      if (isLeftMouseButton(e.src)) {
        e.src.getClickCount() match {
          // Only a click count of exactly 2 fires; triple clicks are ignored.
          case 2 => {
              fireEvent(new Event('onDoubleClick, parent, this))     
          }
          case _ =>
        }
      }
    }
    
    
    onMeasure = () => {
      
      image.doMeasure()
      
      ((editPartsWidth + padding.left_right, 
         image.scroll.h  + padding.top_bottom))
    }
    onLayout = () => {
      val x = padding.left
      val y = padding.top
      val h = client.h - padding.top_bottom
      val w = client.w - padding.left_right
      
      image.doMeasure()
      image.doLayout()
      image.offset(x,y)
      
      if (close_btn.isVisible) {
        close_btn.doMeasure()
        close_btn.doLayout()
        close_btn.offset( client.w - close_btn.client.w - 4, 4)
      }
    }
  }

}
