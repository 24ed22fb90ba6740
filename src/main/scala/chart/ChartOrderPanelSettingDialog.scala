/*
 * Builds and shows the settings dialog for the chart's order panel. show lays out labelled rows in
 * a SettingRowList, fills them from a snapshot of the mutable setting map, and copies the rows'
 * values back into that map only when OK is pressed, after which onOk runs. The restore-defaults
 * button refills the rows from defaults without touching setting. Two custom rows supply compound
 * values: OrderPanelSummaryRow yields a Map with "sel" and "checks" entries, and
 * OrderPanelTransparentRow yields an Int percentage edited through a spinner or a popup input.
 */
package chart

import scala.collection.mutable.{HashMap}
import scala.reflect.Selectable.reflectiveSelectable

import ui._

import assist.{AbstractInput, MultiRow, RowValue}

object ChartOrderPanelSettingDialog{

  //---------------------------------------------------------------
  // ダイアログ表示
  //---------------------------------------------------------------
  def show(
    rootTool:UITool, 
    setting:HashMap[String, Any], 
    defaults:Map[String, Any],
    onOk:()=>Unit
  ):Unit = {
    val dialogBox = new SimpleDialogBox(true)
    import assist.{SettingRowList, RowValue}
    val s = new SettingRowList with FocusRoot
    import RowValue._

    s.addRow("orderPanelAutoHideDisplayType", "取引パネルの表示方法", 
      radio(Seq("always"->"常に表示する", "showOnHover"->"カーソルがチャート上にある時のみ表示", 
    "panelOnLeave"->"カーソルがチャート上にない時にパネルだけ表示")))
    s.addRow("orderPanelInputType", "取引パネルの入力項目", 
      radio(Seq("normal"->"通常表示", "popup"->"ポップアップ表示")))
    s.addRow("orderPanelRateAnimeType", "取引パネルレート更新時の表示方法", 
      radio(Seq("anime"->"背景色アニメ", "icon"->"アイコン表示")))
    s.addRow("orderPanelShowAllClose", "取引パネルに全成行決済ボタンを表示", 
      radio(Seq("visibleWithConfirm"->"表示(確認画面を表示する)", 
    "visibleNoConfirm"->"表示(確認画面を表示しない)", "invisible"->"非表示")))
    s.addRow("orderPanelSummaryItem", "取引パネルの表示項目", new OrderPanelSummaryRow())
    s.addRow("positionSummaryDisplayType", "表示項目（サマリ）の集計対象", 
      radio(Seq("all"->"すべてのポジション", "nolock"->"ロックポジション以外")))
    s.addRow("positionLinkParam", "ポジション指定決済のリンク", 
      RowValue.check(Seq("cp"->"ポジション一覧を開く際に通貨ペアで絞り込む")))
    s.addRow("orderPanelTransparent", "取引パネルの透過設定", new OrderPanelTransparentRow())
    // The rows receive an immutable copy of setting, so edits made in the dialog never reach the
    // map unless OK is pressed.
    s.setParam(setting.toMap)
    dialogBox.contents = s
    dialogBox.title = "チャート内取引パネルの設定"
    dialogBox.btnBase.addItemC2('ok, "OK")
    dialogBox.btnBase.addItemSC3('toDef, "既定値に戻す")
    dialogBox.defaultButton = 'ok
    dialogBox.btnBase.onClick{e =>
      e.target.id match {
    // Only the rows are reset here; setting keeps its old values until OK. revalidate re-lays out
    // the rows after their contents change.
    case 'toDef => {
      s.setParam(defaults)
      s.revalidate()
    }
    // Each pair from getParam overwrites or adds its key in setting, and the box is closed before
    // onOk runs, so the callback already sees the updated map.
    case 'ok => {
      val p = s.getParam()
      p.foreach{v => setting.put(v._1, v._2)}
      dialogBox.close(e.target)
      onOk()
    }
    case _ =>
      }
    }
    rootTool.showBox(dialogBox, (box, compo)=>()) // 親ウィンドウに対してダイアログ表示
  }

  //---------------------------------------------------------------
  // 取引パネル表示項目設定
  //---------------------------------------------------------------
  class OrderPanelSummaryRow extends RowValue with RadioGroup with MultiRow with ui.Layout.CenterOffsetValue {
    val normal = new RadioItem('normal, "通常表示")
    val popup = new RadioItem('popup, "下にポップアップ表示")
    val popupOnTop = new RadioItem('popupOnTop, "上にポップアップ表示")
    val checkBoxs = List[CheckItem](
      new ui.CheckItem('pnl_displayAmountLot, "残Lot数"),
      new ui.CheckItem('pnl_displayRateAvr, "平均レート"),
      new ui.CheckItem('pnl_displayPipProfit, "pip損益"),
      new ui.CheckItem('pnl_displayProfit, "評価損益"),
      new ui.CheckItem('pnl_displayProfitTotal, "評価損益合計")
    )
    val row = ui.Layout.createHorizontal(20)
    row.appendAll(normal, popup, popupOnTop)
    newLine().append(row)
    val row2 = newLine()
    for (a <- checkBoxs) row2.append(a)
    override def getCenterOffsetY = 8
    /**
     * Finds the first checked radio among this row's children, or None when no radio is checked.
     */
    def selectedItem:Option[RadioToggler] = iterator.collect{case x:RadioToggler => x}.find(_.isCheck)
    /**
     * Gives null when nothing is checked, which mirrors the null case of the setter below.
     */
    def selectedItemId:Symbol =
      iterator.collect{case x:RadioToggler => x}.find(_.isCheck).map(_.id).getOrElse(null)
    /**
     * With null, every radio is cleared. Otherwise only the radio with a matching id is checked,
     * so an unknown id also leaves none checked and getValue then returns None.
     */
    def selectedItemId_=(s:Symbol) = s match {
      case null => iterator.collect{case x:RadioToggler => x}.foreach(_.isCheck = false)
      case _id => iterator.collect{case x:RadioToggler => x}.foreach(a => a.isCheck = (a.id == _id))
    }
    /**
     * Gives the ids as plain names in checkBoxs order, for example List("pnl_displayRateAvr",
     * "pnl_displayProfit").
     */
    def checkedItems:List[String] = checkBoxs.filter(_.isCheck).map(_.id.name)
    override def setValue(valueOpt:Option[Any]):Unit = {
      valueOpt match {
    case Some(m:Map[String, _]) =>
      // A missing "sel" falls back to popup. For example, Map("checks"->List("pnl_displayProfit"))
      // selects popup and ticks only 評価損益. A value that is not a Map leaves the row unchanged.
      selectedItemId = Symbol(m.getOrElse("sel", "popup").toString)
      val checks = m.getOrElse[Any]("checks", List[String]())
                        .asInstanceOf[List[String]]
      for (item <- checkBoxs) item.isCheck = checks.contains(item.id.name)
    case _ => 
      }
    }
    override def getValue:Option[Any] = {
      selectedItem match {
    case Some(a) => Some(Map("sel"->a.id.name, "checks"->checkedItems))
    case None => None
      }
    }
  }

  //---------------------------------------------------------------
  // 取引パネル透過率項目
  //---------------------------------------------------------------
  class OrderPanelTransparentRow extends RowValue with RadioGroup with MultiRow with ui.Layout.CenterOffsetValue{
    /**
     * These 0–100 bounds drive the spinner clamping, the error check and the popup input's spin
     * limits.
     */
    val maxValue = new raptor.RDecimal(100L, 0)
    val minValue = new raptor.RDecimal(0L, 0)

    val valueInput: orderform.FormSpinItemLayout with PopupRoot { def valueOpt: Option[Int]; def valueOpt_=(v: Option[Int]): Unit } = new orderform.FormSpinItemLayout("") with PopupRoot {
      private var _valueOpt:Option[Int] = None
      private var _valueTxt:String = ""
      def valueOpt = _valueOpt
      // Keeps the text copy in step with the value, and None becomes an empty string.
      def valueOpt_=(v:Option[Int]):Unit = {
    _valueOpt = v
    _valueTxt = v match {case Some(a) => a.toString case None => ""}
      }
      override def isSelected = true
      // None stays None, and any other value is clamped to the bounds. For example, spinning 98 by
      // 5 gives 103, which is clamped to 100.
      override def spinUnit(unit:Int):Unit = {
    if (isSelected) {
      valueOpt = valueOpt.map(_ + unit)
                 .map(_.max(minValue.toInt).min(maxValue.toInt))
      valueCompo.repaint()
    }
      }
      hgap = 0
      titleWidth = 0; valueWidth = 60 
      valueCompo = new orderform.ValueCompoNumber {
    override def valueText:String = valueOpt
                       .getOrElse("").toString
    /**
     * Marks the value as an error when it is empty or lies outside 0–100.
     */
    override def isError:Boolean = valueOpt match {
      case None => true
      case Some(a) => return a < minValue.toInt || a > maxValue.toInt
    }
    override def isSelected:Boolean = true
    override def signum:Int = 0
    override def onSpin(amount:Int) = spinUnit(amount)
    /**
     * The value becomes read-only whenever the enclosing component is disabled.
     */
    override def isReadOnly:Boolean = !parent.isEnabled
    render.unit = ""
      }
      // A press opens a popup editor holding a three-digit integer input that starts at the
      // current value. Escape puts the current value back into the input. When the popup closes,
      // the result of getValueAsInt is stored, with the current value passed as its fallback.
      valueCompo.onPress {e =>
    val ed: AbstractInput { def getValueAsInt: Option[Int] } = new AbstractInput {
      styleId = 'popupwindow
      val numberInput = new IntegerInput('input, 3)
      numberInput.setValue(valueOpt)
      numberInput.acceptEmpty=false
      numberInput.acceptZero=true
      numberInput.spinMax=maxValue
      numberInput.spinMin=minValue
      append(numberInput, "head")
      numberInput.focus()
      appendUnit("％")
      appendOKBtn()
      def getValueAsInt:Option[Int] = numberInput.getValueOrError(valueOpt)
      override def onEscape() = numberInput.setValue(valueOpt)
      override def popupOffset = (88, 28)
    }
    val popup:Popup = new ui.Popup(ed, _p => {
      valueOpt = ed.getValueAsInt
      valueCompo.isRollover = false
      valueCompo.repaint()
    })
    val loc = PopupLocater.withOffsetterOnBase(valueCompo, ed, 0, 0)
    showAsContext(tool, popup, loc)
    repaint()
      }
    }

    val titlelbl = Label("透明度", 'black_label)
    val lbl = Label("％", 'black_label)
    val items = Layout.createHorizontal(5)
    items.appendAll(titlelbl, valueInput, lbl)

    newLine().append(items)

    override def getCenterOffsetY = 8
    override def setValue(valueOpt:Option[Any]):Unit = {
      // A missing value is treated as 0 before it is cast to Int.
      val v = valueOpt.getOrElse(0).asInstanceOf[Int]
      valueInput.valueOpt = Some(v)
    }
    /**
     * This always gives Some, and an empty input is reported as 0.
     */
    override def getValue:Option[Any] = {
      Some(valueInput.valueOpt.getOrElse(0))
    }
  }
}
