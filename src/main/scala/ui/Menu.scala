package ui

/**
 * Vertical menu box that builds and holds item rows. addItem and addSelectableItem both pack text,
 * detail and group into an Attr on a new MenuItem and differ only in the flag they pass. Clicking
 * an item that has a group clears isSelected on every item sharing that group string and then
 * selects the clicked item, so each group works like radio buttons.
 */
class Menu extends StyleCompo with Area51 {

  private val borderSym = 'border

  private val textSym = 'text
  private val detailSym = 'detail
  private val groupSym = 'group

  {
    styleId = 'menu_box
    Layout.setVerticalLayoutTo(this, 0)
    padding(1, 6, 1, 6)
  }

  onClick { e =>
    def clearSelectionAtGroup(group: String): Unit = {
      children.collect {case a:MenuItem => a}.foreach{ a =>
        val s = a.attr.asString(groupSym, {null})
        if(s != null && s == group)
          a.isSelected = false
      }
    }

    // A click on an item with no group, or on any other child, leaves all selection states
    // unchanged.
    e.target match {
      case item:MenuItem =>
        val s = item.attr.asString(groupSym, {null})
        if(s != null) {
          clearSelectionAtGroup(s)
          item.isSelected = true
        }
      case _ =>
    }
  }

  override def onChangeStyle(): Unit = {
    super.onChangeStyle()
    border = style.asColor(borderSym, null)
  }

  def addHR(): Compo = this.append(new HRItem)

  /**
   * Unlike addHR, this returns the heading without appending it, and the heading is disabled.
   */
  def createH3(title: String):H3Item = {
    val hr = new H3Item(title)
    hr.isEnabled = false
    hr
  }

  def addItem(id:Symbol, text:String, detail:Any = null, group:String = null):Compo = {
    this.append(new MenuItem(id, Attr(textSym -> text, detailSym -> detail, groupSym -> group), false))
  }

  def addSelectableItem(id:Symbol, text:String, detail:Any = null, group:String = null):Compo = {
    this.append(new MenuItem(id, Attr(textSym -> text, detailSym -> detail, groupSym -> group), true))
  }

  def getItem(id: Symbol):Option[MenuItem] = {
    this.children.find(_.id == id) match {
      case Some(menuItem:MenuItem) => Option(menuItem)
      case _ => None
    }
  }
}
