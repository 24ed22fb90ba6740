/*
 * Builds the daily contract history screen: a header whose radio row picks the day's start time, a
 * summary panel of totals, and a table backed by DailyContractModel. Clicking a radio item stores
 * the start time in the app settings and calls onChangeOptionSettings on each active
 * DailyContractList, which reconnects its model so it reloads. The model's summary event fills the
 * summary cells and triggers a relayout. Lifecycle hooks connect the model on resume and
 * disconnect it on pause, dispose and setting changes. onLayout stacks the header, a 10px gap, the
 * table, a 1px gap and then the summary below the table.
 */
package contents

import scala.jdk.CollectionConverters._
import scala.math._
import scala.reflect.Selectable.reflectiveSelectable
import assist._
import desktop.Content
import raptor.ContractDB
import raptor.ContractResult
import ui._
import ui.Layout._

/**
 * 当日約定履歴
 */
class DailyContractList(paramJson: String) extends Content with Compo with desktop.OptionSettingListener {

  changeTitle("当日約定履歴(自動更新)")
  // Supplies MEDIUM as the default for tablefontsizetype alongside the parameters parsed from the
  // JSON.
  setParamAsJson(paramJson, Map(
    "tablefontsizetype" -> TableFont.MEDIUM))
  val kind = "dailycontract"
  
  
  
  // 当日開始時刻の選択
  val headerPain: Compo { val radio: assist.RadioRowValue } = new Compo {
    // The anonymous Compo is typed structurally so that its radio field stays reachable from
    // outside; reflectiveSelectable makes that access compile.
    id = 'dailycontract_header
    padding(0, 0, 0, 0)
    val items = Seq(
    	new RadioItem('zero, "00:00"),
    	new RadioItem('nycl, null) {
    		// The label for the 'nycl item is computed each time text is asked for, from the
    		// current NYCL time as hours and minutes, so it is not fixed when the item is built.
    		override def text():String = {
    			tool.raptor.fmtForUI.HM(tool.raptor.getNYCLTime)
    		}
    	})
    val radio = new assist.RadioRowValue()
    radio.appendRow(items)
    val row = new Row("radio", "当日開始時刻：", radio)
    append(row)
    // Reports the row's scroll size plus padding as the header's size.
    onMeasure = () => {
      row.doMeasure()
      (row.scroll.w + padding.left_right, row.scroll.h + padding.top_bottom)
    }
    onLayout = () => {
      val x = padding.left
      val y = padding.top
      row.doLayout()
      row.offset(x, y)
    }
  }
  headerPain.radio.onClick(e => {
    // Option turns a null id into None; clicks with no id or an unknown id change nothing.
    Option(e.target.id) match {
      case Some('zero) =>
        tool.appSetting.setDailyContractStartTime(ContractDB.START_TIME_ZERO)
        // Every active DailyContractList is notified, this one included, so all open windows
        // reload against the shared start-time setting.
        tool.desktopManager.getActiveContents().collect({case c:DailyContractList => c}).foreach(_.onChangeOptionSettings())
      case Some('nycl) =>
        tool.appSetting.setDailyContractStartTime(ContractDB.START_TIME_NYCL)
        tool.desktopManager.getActiveContents().collect({case c:DailyContractList => c}).foreach(_.onChangeOptionSettings())
      case _ =>
    }
  })
  append(headerPain)
  
  

  
  val summPain = new HistorySummary(Seq(
    new HistorySummaryCell('entryExecQty, "新規約定数量合計(Lot)："),
    new HistorySummaryCell('exitExecQty, "決済約定数量合計(Lot)："),
    new HistorySummaryProfitCell('pipProfitLoss, "pip損益合計(pips)："),
    new HistorySummaryProfitCell('swapProfitLoss, "スワップ損益合計(円)："),
    new HistorySummaryProfitCell('transactionProfitLoss, "売買損益合計(円)："),
    new HistorySummaryProfitCell('totalSettleProfitLoss, "決済損益合計(円)：")),
    'dailycontract_summary) {
    val gap = 10
    // Draws the cells on two lines, the first three cells and then the rest. Each cell draws its
    // label and then its value, moving x by the measured width plus gap; both widths are taken
    // from the label font's metrics.
    override def paint(g:UI.Graph):Unit = {
      val h = client.h - padding.top_bottom
      val w = client.w - padding.left_right
      var x = padding.left
      var y = padding.top
      val fm = tool.getFontMetrics(fontLabel)
      
      def drawCell(c:HistorySummaryCell):Unit = {
        g.color = colorLabel
        g.font = fontLabel
        g.draw(c.label, x, y, w, h, Style.LEFT, Style.TOP)
        x += tool.stringWidth(fm, c.label)
        // Until the first summary arrives a cell has no value, so only its label is drawn.
        if(null != c.value){
          g.font = fontValue
          g.color = c.getColor
          g.draw(c.value, x, y, w, h, Style.LEFT, Style.TOP)
          x += tool.stringWidth(fm, c.value)
        }
        x += gap
      }
        
        
      cells.take(3).foreach(drawCell)
      x = padding.left
      y += fm.height
      cells.drop(3).foreach(drawCell)
    }
    
    // Width is the wider of the two lines and height is two label-font lines. Example: if the
    // first line's text widths sum to 300, its three cells add 2 gaps of 10, giving 320.
    onMeasure = () => {
      val fm = tool.getFontMetrics(fontLabel)
      def calcLineWidth(_cells:Seq[HistorySummaryCell]):Int = {
        var w = _cells.map(c => tool.stringWidth(fm, (c.label + Option(c.value).getOrElse("")))).sum
        w += (gap * (_cells.size - 1))
        w
      }
      val w1 = calcLineWidth(cells.take(3))
      val w2 = calcLineWidth(cells.drop(3))
      
      val w = max(w1, w2)
      val h = fm.height * 2
      (w,h)
    }
  }
  append(summPain)
  

  val model = new DailyContractModel()

  model.onSummaryChanged(e => {
    // Each summary event carries a ContractResult. The six totals are formatted into the cells by
    // symbol, then revalidate re-measures the panel, because its width depends on the new values.
    val result = e.detail.asInstanceOf[ContractResult]
    summPain.setValue('entryExecQty, tool.raptor.fmtForUI.lot(result.entryExecQty))
    summPain.setValue('exitExecQty, tool.raptor.fmtForUI.lot(result.exitExecQty))
    summPain.setValue('transactionProfitLoss, tool.raptor.fmtForUI.apply(result.transactionProfitLoss))
    summPain.setValue('pipProfitLoss, tool.raptor.fmtForUI.apply(result.pipProfitLoss))
    summPain.setValue('swapProfitLoss, tool.raptor.fmtForUI.apply(result.swapProfitLoss))
    summPain.setValue('totalSettleProfitLoss, tool.raptor.fmtForUI.apply(result.totalSettledProfitLoss))
    revalidate()
  })

  val table = new Table()
  table.model = model
  Table.prepareSingleSelection(table)
  /**
   * A single render instance serves every row, and getRowRender overwrites its data, so a returned
   * render holds a row only until the next call.
   */
  private var render = new DailyContractRowRender(table)
  table.rowRenderFactory = new RowRenderFactory {
    override def getRowRender(row: RowData) = {
      render.data = row
      render
    }
    def onChangeStyle() {
      // A style change swaps in a freshly built render for the same table.
      render = new DailyContractRowRender(table)
    }
  }
  append(table)

  

  onLayout = () => {
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    
    // header
    headerPain.doMeasure()
    // Header and summary get the full client width; -1 leaves their height to their own
    // measurement.
    headerPain.doLayoutWith(w, -1)
    headerPain.offset(x, y)
    y += headerPain.client.h
    
    // gap
    y += 10
    
    // summary
    summPain.doMeasure
    summPain.doLayoutWith(w, -1)
    
    val listH = {
      // Table height is what remains after the header plus its 10px gap and the summary plus its
      // 1px gap, clamped at 0. Example: h=500, header 30, summary 40 gives 500-40-41=419.
      val _h = (h - (headerPain.client.h + 10) - (summPain.client.h + 1))
      if(_h < 0){
        0
      } else {
        _h
      }
    }
    
    // table
    table.doMeasure
    table.doLayoutWith(w, listH)
    // The table sits under the header gap, and y then advances past it so that the summary is
    // placed below the table.
    table.offset(x, y)
    y += table.client.h
    
    // gap
    y += 1
    
    // summary
    summPain.offset(x, y)
  }

  override def sendCapturePrefix() = { "当日約定履歴" }
  
  def updateStartTime() {
    // Syncs the radio to the stored setting; any other stored value leaves the radio as it is.
    tool.appSetting.getDailyContractStartTime() match {
      case ContractDB.START_TIME_ZERO => headerPain.radio.setValue(Option("zero"))
      case ContractDB.START_TIME_NYCL => headerPain.radio.setValue(Option("nycl"))
      case _ =>
    }
  }

  override def onChangeOptionSettings() {
    updateStartTime()
    // Disconnecting first pops the old listeners, so setSource does not stack a second set on top
    // of them.
    model.disconnectSource()
    model.setSource(tool)
  }

  override def onInit() {
    // Initialization reuses the parameter-apply path to set the font size and the saved table
    // state.
    onParamApplied(Content.PA_INIT)
  }

  override def onPause() {
    model.disconnectSource()
  }

  override def onResume() {
    // Shows an error toast when the contract DB reports it is over its limit, then refreshes the
    // radio and connects the model.
    tool.raptor.contractDB.errorStatus match {
      case ContractDB.ERROR_OVER_LIMIT =>
        tool.toast(Toast.forError(ContractDB.OVER_LIMIT_STR))
      case _ =>
    }
    updateStartTime()
    model.setSource(tool)
  }

  override def onDispose() {
    model.disconnectSource()
  }

  override def onSaveParam() {
    // Persists the table model's state and the font size type, which onParamApplied reads back.
    param.update("table", model.getSaveParam())
    param.update("tablefontsizetype", table.tableFont.getSizeType())
  }

  override def onParamApplied(paStatus: Int) {
    table.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM))
    table.model.setSaveParam(param.get("table"))
    table.onStructureChanged
  }

  /**
   * 設定画面を作成
   */
  override def getSettingScreen(): assist.SettingScreen = {
    val s = Content.createBaseSetting()
    s.addRow("tablefontsizetype", "一覧のフォントサイズ", RowValue.radio(Seq(
        (TableFont.SMALL, "小"),
        (TableFont.MEDIUM, "中"),
        (TableFont.LARGE, "大"))))
    
    if (!util.Config.isDEMO) {
      s.footer.addItemSC2('sendCapture, "キャプチャ送信")
    }
    s.footer.addItemSC2('template, "テンプレートの適用・保存・管理")

    // Every footer id, null or not, matches a case that does nothing.
    s.footer.onClick(e => e.target.id match {
      case null =>
      case _ =>
    })
    s
  }
}
