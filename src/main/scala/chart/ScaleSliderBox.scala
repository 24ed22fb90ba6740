package chart

import ui._

class ScaleSliderBox extends Unclickable {
  // Width is tooltip area plus rate area, 103 px.
  onMeasure = () => {
    (ScaleSlider.boxWidth, 50)
  }
  
}
