/*
 * A toolbar row menu whose buttons may each register a visibility check, and every registered
 * check runs against the row the menu is retargeted to.
 */
package ui

class AdvRowMenu(model:TableModel) extends ToolBar with RowMenu {
  /**
   * Buttons added with a null predicate get no entry here, so their visibility is never changed.
   */
  var checkList = collection.mutable.ListBuffer.empty[(RowData) => Unit]

  def addItem(id:Symbol, text:String, f:(RowData) => Boolean):Compo = {
    addItemP(id, () => text, f)
  }

  def addItemP(id:Symbol, text:() => String, f:(RowData) => Boolean):Compo = {
    val c = append(new SButton(id, text))
    if(f != null) checkList += {r =>  c.isVisible = f(r) }
    c
  }

  def addItem(id:Symbol, text:String, styleId:Symbol, f:(RowData) => Boolean):Compo = {
    addItemP(id, () => text, styleId, f)
  }

  def addItemP(id:Symbol, text:() => String, styleId:Symbol, f:(RowData) => Boolean):Compo = {
    val c = append(new SButton(id, text, styleId))
    if(f != null) checkList += {r =>  c.isVisible = f(r) }
    c
  }

  // An id the model cannot find leaves all buttons as they were.
  onChangeTarget = {id:Any =>
    model.getByID(id) match {
      case Some(a) =>
        checkList.foreach(_(a))
      case None =>
    }
  }
}
