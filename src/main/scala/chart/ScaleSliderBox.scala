/*
 * Fixed-size container, 103 pixels wide, that subclasses give a scaleSlider.
 */
package chart

import ui._

abstract class ScaleSliderBox extends Unclickable {
  val scaleSlider: ScaleSlider
  onMeasure = () => {
    (ScaleSlider.boxWidth, 50)
  }
  
}
