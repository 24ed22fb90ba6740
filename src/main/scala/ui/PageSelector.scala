/*
 * Combo box of Page ranges shown as start～end件, whose width is measured from a sample page with
 * 9999 bounds instead of the items.
 */
package ui

class PageSelector extends ComboBox[Page] {
  def toText(item: Page): String = {
    s"${item.start}～${item.end}件"
  }
  def whenNotSelected: String = ""
  def whenEmpty: String = "0件"
  private val sample = Page(1, 9999, 9999)
  override def preferredWidth = {
    tool.stringWidth(fm, toText(sample))
  }

}
