package ui

/**
 * A DialogBox showing a message of one or more lines ("\n"). The caller adds the buttons through
 * btnBase and may fix the size with onMeasure. closable shows the × button of the title bar.
 */
class MessageDialog(_title: String, message: String, closable: Boolean) extends SimpleDialogBox(closable) {
  title = _title

  val messageArea = new TextArea('message) {
    onMeasure = () => {
      parseToLines()
      (padding.left_right + textWidth, padding.top_bottom + textHeight)
    }
  }
  messageArea.setText(message)
  contents = messageArea
}
