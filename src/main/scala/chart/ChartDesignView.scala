/*
 * Shows the chart design settings as one editor row per key of a ChartDesignModel and writes every
 * edit straight back into that model. buildRows reads the model's keys and pairs each "xxxText"
 * key with its "xxxBG" key into a single row holding two editors; it runs again after a reset. The
 * companion's show wraps the view in a scroller and a dialog whose buttons reset the model, apply
 * the design to other charts or close. It calls the caller's onChange after each edit and after
 * each reset.
 */
package chart

import ui._
import ui.SimpleDialogBox
import ui.UITool
import ui.TextInput
import chart.design.ChartDesignModel
import Layout.RowList
import ui.Compo
import ui.Layout
import ui.PopupRoot
import ui.StyleCompo

class ChartDesignView(model: ChartDesignModel) extends StyleCompo with Layout.RowList with PopupRoot {
  private val hGap = 8

  /** One row per design key; a "xxxText" key with its "xxxBG" key shares one row. */
  def buildRows(): Unit = {
    // Old rows are removed first, so a rebuild after a reset replaces the rows instead of adding a
    // second set below them.
    children.foreach(_.removeMe())
    val keys = model.keys
    keys.foreach { k =>
      val prefix = k.stripSuffix("Text")
      // For keys "axisText", "axisBG" and "gridFill", "axisText" makes one paired row titled
      // "axis". "axisBG" is then skipped by the next test, and "gridFill" gets its own row with
      // the last editor flag true.
      if (k.endsWith("Text") && keys.contains(prefix + "BG")) addDesignRow(prefix, prefix)
      else if (!(k.endsWith("BG") && keys.contains(k.stripSuffix("BG") + "Text")))
        // The editor's id is the key as a Symbol, which the 'onChange handler turns back into the
        // key name.
        addRow(k, k, new DesignParamEditor(model.getValue(k), Symbol(k), "", k.endsWith("Fill") || k.startsWith("area")))
    }
  }

  // Every edit is written back to the model before the caller's 'onChange listener repaints.
  on('onChange) { e =>
    e.detail match {
      // d.id.name is the key the editor was built with, so the value lands under that same model
      // key.
      case d: DesignParamEditor => model.setValue(d.id.name, d.param)
      case _ =>
    }
  }

  private def addDesignRow(keyPrefix: String, rowTitle: String): Unit = {
    // One row holding a text-colour editor and a background-colour editor for the given key
    val compo = new Compo {
      val textEditor = new DesignParamEditor(model.getValue(s"${keyPrefix}Text"), Symbol(s"${keyPrefix}Text"), "文字", false)
      append(textEditor)
      val bgEditor = new DesignParamEditor(model.getValue(s"${keyPrefix}BG"), Symbol(s"${keyPrefix}BG"), "背景", true)
      append(bgEditor)
    }
    // Lays the two editors side by side, hGap pixels apart.
    Layout.setHorizontalLayoutTo(compo, hGap)

    addRow(keyPrefix, rowTitle, compo)
  }

  buildRows()
}

//dialog
object ChartDesignView{
  /**
   * Builds and shows the dialog. onApplyAll receives the dialog box, and onChange runs after every
   * edit and after a reset.
   */
  def show(tool:UITool,model:ChartDesignModel,onApplyAll:SimpleDialogBox => Unit,onChange:() => Unit){
    val chartDesign = new ChartDesignView(model)
    chartDesign.on('onChange) { e => onChange() }
    val scroller = new ChartDesignScroller(chartDesign)
    val searchText = TextInput.forSearch('searchText,chartDesign,scroller.scroller)
    
    //dialog
    val box = new SimpleDialogBox(true)
    box.title = "デザインの設定"
    box.contents = scroller
    box.btnBase.addItemSC3('way2, "カスタマイズをリセット")
    box.btnBase.append(searchText)
    box.btnBase.addItemC2('applyAll, "全てのチャートに適用")
    box.btnBase.addItemC2('close, "OK")

    box.btnBase.onClick { e =>
      e.target.id match {
        case 'applyAll => onApplyAll(box)
        // A reset rewrites the model's values, so the rows are rebuilt to show them, laid out
        // again, and the caller is told to repaint.
        case 'way2 =>
          model.reset()
          chartDesign.buildRows()
          chartDesign.revalidate()
          onChange()
        // Closes with no result; edits were already written to the model as they happened.
        case 'close => box.close(null)
        case _ =>
      }
    }
    tool.showBox(box, () => {})
  }
}
