package chart

import ui.Compo
import ui.Layout
import ui.PopupRoot
import ui.StyleCompo

class ChartDesignView extends StyleCompo with Layout.RowList with PopupRoot {

  private def addDesignRow(keyPrefix: String, rowTitle: String): Unit = {
    // One row holding a text-colour editor and a background-colour editor for the given key
    val compo = new Compo {
      // The model key and the editor symbol share one name: the prefix "title" gives "titleText"
      // here and "titleBG" below.
      val textEditor = new DesignParamEditor(model.getValue(s"${keyPrefix}Text"), Symbol(s"${keyPrefix}Text"), "文字", false)
      append(textEditor)
      val bgEditor = new DesignParamEditor(model.getValue(s"${keyPrefix}BG"), Symbol(s"${keyPrefix}BG"), "背景", true)
      append(bgEditor)
    }
    Layout.setHorizontalLayoutTo(compo, hGap)

    // The prefix also serves as the row's key.
    addRow(keyPrefix, rowTitle, compo)
  }

}
