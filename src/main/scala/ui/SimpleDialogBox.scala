package ui

/**
 * A DialogBox whose contents the caller sets. closable shows the × button of the title bar.
 */
class SimpleDialogBox(closable: Boolean) extends DialogBox {
  closeBtn.isVisible = closable
  closeBtn.onClick { e => close(null) }
}
