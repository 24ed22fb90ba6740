/*
 * Shows one icon as a paintable component, sized to the icon plus padding and drawn in a state
 * picked at paint time.
 */
package ui

import app._
import UI._

object ImageCompo {
  def withImageId(id: Symbol, imageId: Symbol) = {
    val c = new ImageCompo(id, imageId)
    c
  }
  def withStyleId(id: Symbol, imageKey: Symbol, styleId: Symbol) = {
    val c = new ImageCompo(id, imageKey)
    c.styleId = styleId
    c
  }
}
class ImageCompo(_id: Symbol, imageId: Symbol) extends FullStyle with Tooltiper {
  isNeedPaint = true
  this.id = _id
  onMeasure = () => {
    (image.getIconWidth + padding.left_right, image.getIconHeight + padding.top_bottom)
  }
  
  //-----------------------------------
  //  image
  //-----------------------------------  
  var image: Icon = _
    
  override def onChangeStyle() {
    super.onChangeStyle()
    // Without a style id the icon comes from Images, otherwise from the style; onMeasure and paint
    // read it only after this runs.
    image = if(styleId == null) Images(imageId) else style.asImage(imageId)
  }
  
  // icon state index: 1 pressed, 3 rollover, 2 disabled, 0 normal
  override def paint(g: Graph) {
    // Pressed is checked first, so a pressed, hovered control draws state 1.
    val n = if( isPress ) 1
    			else if( isRollover && isEnabled ) 3
    			else if( !isEnabled ) 2 else 0
    image(n).paintIcon(tool.swing,g.sg,padding.left,padding.top)
  }

}
