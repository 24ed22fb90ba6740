/*
 * A horizontal strip of buttons, laid out with the horizontal layout at the given gap, whose items
 * are looked up by id to hide, show or fetch.
 */
package ui

/**
 * 横排的工具栏，子项可按id显示/隐藏
 */
class ToolBar(gap : Int = 5) extends Compo{
  Layout.setHorizontalLayoutTo(this, gap)

  /**
   * Only the first child with that id changes, and unknown ids are ignored.
   */
  def hide(id: Symbol): Unit = {
    children.find(_.id == id) match {
      case Some(a) => a.isVisible = false
      case None => //do nothing
    }
  }

  def show(id: Symbol): Unit = {
    children.find(_.id == id) match {
      case Some(a) => a.isVisible = true
      case None => //do nothing
    }
  }

  def addItem(id : Symbol, text : String): Compo = {
    append(new SButton(id, () => text))
  }

  def get(id : Symbol): Option[Compo] = children.find(id == _.id)
}
