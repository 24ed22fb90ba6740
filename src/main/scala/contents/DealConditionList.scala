/*
 * Shows a single-selection table of currency-pair rows, filled from tool.raptor.enableCpList on
 * every resume, with a label underneath that shows util.Config.maxPositionCount. Table font size
 * and saved table state live in param: onParamApplied reads them into the table and model, and
 * onSaveParam writes them back. Layout gives the table whatever height the label leaves.
 */
package contents

import util._
import assist._
import ui._
import desktop._

class DealConditionList(paramJson:String) extends Content {
  changeTitle("取引条件")
  setParamAsJson(
    paramJson,
    Map(
        "tablefontsizetype" -> TableFont.MEDIUM
    )
  )  

  //---表示用コンポーネント---//
  val model = new DealConditionListModel
  val table = new Table
  table.model = model
  Table.prepareSingleSelection(table)
  // Only one render object is kept, and each call points its data at the new row, so a returned
  // render is valid only until the next call. onChangeStyle builds a fresh one against the table.
  table.rowRenderFactory = new RowRenderFactory {
    private var render = new DealConditionRowRender(table)
    def getRowRender(row:RowData) = {
      render.data = row
      render
    }
    def onChangeStyle {
      render = new DealConditionRowRender(table)
    }
  }
  val msg = Label("※最大保有可能ポジション数はLot数に関係なく" + util.Config.maxPositionCount + "ポジション", 'label)
  append(table)
  append(msg)

  //---オーバーライド---//
  def kind = "torihiki"
  def sendCapturePrefix = "取引条件"
  onMeasure = () => {
    // レイアウトサイズ
    (400 , 200)
  } 
  onLayout = () => {
    val y = padding.top
    val x = padding.left
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    msg.doMeasure
    msg.doLayoutWith(w , -1)

    // The label is measured first so the table gets the rest of the height, floored at 0; for
    // example h=200 and a 30-high label leave 170.
    val th = (h - msg.client.h).max(0)
    table.doMeasure
    table.doLayoutWith(w , th)
    table.offset(x,y)

    // The label sits just below the table's actual laid-out height, not below th.
    msg.offset(x , y + table.client.h)
  }
  
  override def onInit = {
    onParamApplied(Content.PA_INIT)
  }
  /**
   * The source list is reloaded on every resume, so rows reflect enableCpList at that moment.
   */
  override def onResume {
    model.setSource(tool.raptor.enableCpList)
  }
  override def onPause {
  }
  override def onDispose {
  }

  override protected[this] def onParamApplied(paStatus:Int): Unit = {
    // A missing key falls back to MEDIUM.
    table.tableFont.setSizeType(param.getOrElse("tablefontsizetype" , TableFont.MEDIUM))
    table.model.setSaveParam(param.get("table"))
    // After saved table state is restored, the model's tree is rebuilt under the current sort and
    // the table is told its structure changed.
    table.model.onSortChanged
    table.onStructureChanged
  }
  override protected[this] def onSaveParam {
    param.update("table" , table.model.getSaveParam)
    param.update("tablefontsizetype" , table.tableFont.getSizeType)
  }
  override def makeTemplateComment(p:Map[String,Any]): String = {
    ""
  }
  override def getSettingScreen:SettingScreen = {
    val s = Content.createBaseSetting
    s.addRow("tablefontsizetype" , "一覧のフォントサイズ" ,
      RowValue.radio(
        Seq(
          (TableFont.SMALL , "小") ,
          (TableFont.MEDIUM , "中") ,
          (TableFont.LARGE , "大")
        )
      )
    )
    // The capture item is added only outside demo mode.
    if (!util.Config.isDEMO) {
      s.footer.addItemSC2('sendCapture , "キャプチャ送信")
    }
    s.footer.addItemSC2('template , "テンプレートの適用・保存・管理")
    s.footer.onClick { e =>
      e.target.id match {
        case null =>
        case _ =>
      }
    }
    s
  }
}
