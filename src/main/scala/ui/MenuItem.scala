package ui

/**
 * Menu row whose text and detail live in an Attr. It fills its whole background, draws its text,
 * and draws its icon at the left padding when isSelected is true.
 */
class MenuItem(_id: Symbol, val attr:Attr, val flg:Boolean) extends FullStyle {
  private val detailSym = 'detail
  private val selectableStyleSym = 'menu_selectable_item
  private val textSym = 'text

  id = _id
  styleId = selectableStyleSym
  padding(18, 5, 18, 5)

  /** whether the selection mark is drawn for this item */
  var isSelected = false

  /**
   * The text is read from attr once, at construction.
   */
  var text = attr.asString(textSym, "")

  def detail: Any = attr(detailSym, null)

  onMeasure = () => {
    ((tool.stringWidth(fm, text) + padding.left_right + icon.getIconWidth + 5), (fm.height + padding.top_bottom + 2))
  }

  override def paint(g:UI.Graph): Unit = {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    val tx = x + this.icon.getIconWidth + 5

    g.color = getBgColor
    g.sg.fillRect(0, 0, client.w, client.h)

    g.color = getTextColor
    g.font = font
    // When flg is true, the text starts after the icon width plus 5 pixels, leaving room for the
    // selection mark; otherwise it starts at the left padding.
    if(flg) {
      g.draw(text, tx, y, w, h, Style.LEFT, Style.CENTER)
    } else {
      g.draw(text, x, y, w, h, Style.LEFT, Style.CENTER)
    }

    if(isSelected) {
      g.draw(icon, x, y, w, h, Style.LEFT, Style.CENTER)
    }
  }
}
