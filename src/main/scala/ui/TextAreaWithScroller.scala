package ui

class TextAreaWithScroller(id : Symbol) extends Scroller {

  val textArea = createTextArea(id)

  def createTextArea(_id : Symbol) : TextArea =new TextArea(_id)

  setViewport(textArea)

  def setText(text:String)= textArea.setText(text)


  def getText: String = textArea.getText

  /**
   * Captured before onLayout is reassigned, so the new handler calls the previous layout instead
   * of itself.
   */
  val oldLayout = onLayout
  // Wrap the text to the width left after padding, then re-wrap if the layout changed that width
  onLayout = () => {
    oldLayout()
    val nonScrollbarWidth = textArea.client.w-textArea.padding.left_right
    textArea.parseToLines(nonScrollbarWidth)
    textArea.doMeasure()
    // Layout runs again so it sees the freshly measured text size.
    oldLayout()
    if( nonScrollbarWidth != textArea.client.w-textArea.padding.left_right ){
      textArea.parseToLines(textArea.client.w-textArea.padding.left_right)
      textArea.doMeasure()
      oldLayout()
    }
  }
}
