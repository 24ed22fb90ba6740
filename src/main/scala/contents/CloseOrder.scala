/*
 * Builds the close-order screen: a position table with an inline lot editor per row, a summary
 * label, and an order form stacked under it. onInit reads the "target" parameter and picks one of
 * two modes: closing a list of positions (no order id) or amending an existing close order (order
 * id set). A lot edit writes into the row, then posQModel.update recomputes the valid
 * position/quantity pairs and the summary, and only then does model.fireDataUpdate redraw.
 * onResume attaches the model source and a market-rate listener, while onPause and onDispose
 * detach them through closeHandler.
 */
package contents

import scala.collection.Seq

import assist.LotAmountInput
import desktop.Content
import desktop.OptionSettingListener
import orderform.CloseOrderForm
import orderform.OrderForm.getOTypeWithTrig
import raptor.OrderBundle
import raptor.ROrderType
import raptor.Rate
import ui.Event
import ui.MouseEvent
import ui.Popup
import ui.PopupLocater
import ui.PopupRoot
import ui.RowData
import ui.RowRender
import ui.RowRenderFactory
import ui.Style
import ui.Table
import ui.Table.prepareSingleSelection
import ui.Table.RowCache
import ui.UI.Graph
import util.Log

class CloseOrder(paramJson: String) extends Log with PopupRoot with OptionSettingListener {

  changeTitle("決済注文")
  // Runs first in the constructor so param is already filled when inputForm.param is assigned
  // further down.
  setParamAsJson(paramJson, Map())
  
  // 明細部 ///////////////////////////////////////////

  val model = new CloseOrderModel()
  val table: Table = new Table() {
    // Row presses are overridden to do nothing, so pressing a row triggers no action of its own.
    override def onRowPressed(e: MouseEvent, x: Int, y: Int, selData: RowData) {
      // 特に何もせず
    }
  }
  
  // Called with the visible rows on each rebuild. Editors already in the table view are reused by
  // pairing them with visible KessaiLotRow caches. For example, 3 editors and 5 rows give 3 reused
  // editors and 2 new ones, while 5 editors and 3 rows leave 2 editors hidden rather than removed.
  table.setRebuildRowCompoFunc({ (visibleRowsIt: Iterator[RowCache]) => 
    
    // Places the editor over the klot column cell at the row's y. The spin maximum comes from
    // exitPossibleQty, and positionId is stored so the callbacks can find the row later.
    def setup(editor: KessaiLotEditor, cache:RowCache, col1: ui.Column) = {
      val row = cache.data.asInstanceOf[KessaiLotRow]
      editor.spinMax = row.src.exitPossibleQty.asInt
      editor.valueOpt = Some( row.kessaiLot.asInt )
      editor.positionId = row.src.positionId

      editor.isVisible = true
      editor.offset.set(col1.x, cache.y)
      editor.prefferedSize.set(col1.width, cache.h)
    }
    
    // With the klot column hidden, every editor is removed; revalidate runs only if at least one
    // existed.
    model.visibleColumns.find(_.id == 'klot) match {
      case None =>
        // 存在しないなら既存エディタを全部削除
        val it = table.tableView.children.collect({case compo:KessaiLotEditor => compo })
        if (it.hasNext) {
          it.foreach(_.removeMe)
          table.tableView.revalidate()
        }
      case Some(col) =>
        // エディタ調整
        val compoList = table.tableView.children.collect({case compo:KessaiLotEditor => compo })
        val rowIt = visibleRowsIt.filter(_.data.isInstanceOf[KessaiLotRow])
  
        // zipAll pads the shorter side with null, and the cases below treat null as "no
        // counterpart" on that side.
        val hoge = compoList.zipAll(rowIt, null, null).toSeq
  
        hoge foreach {
          case (editor, null) =>
            editor.isVisible = false
          case (null, cache) =>
            val editor = new KessaiLotEditor(this)
  
            setup(editor, cache, col)
  
            table.tableView.append(editor, "rowcompo")
            // The row is looked up by positionId when the event fires, because setup rebinds an
            // editor to a different row on later rebuilds. A cleared value stores null as the lot.
            editor.onChange = { case b =>
              for (row <- model.getByID(editor.positionId)) {
                row match {
                  case row:KessaiLotRow =>
                    import raptor.RInt
                    row.kessaiLot = editor.valueOpt match {
                      case Some(v) => new RInt(v)
                      case None => null
                    }
                    // posQModel is updated before fireDataUpdate so the summary text is already
                    // current when the table redraws.
                    posQModel.update()
                    model.fireDataUpdate()
                  case _ =>
                }
              }
            }
            // Clicking the value opens a LotAmountInput popup. Its maximum is read through a
            // function each time; Option turns a null exitPossibleQty into None.
            editor.valueCompo.onClick { (e:Event) => 
              for(row <- model.getByID(editor.positionId)) {
                row match { case row:KessaiLotRow =>
                  // ポップアップ入力
                  val in = LotAmountInput(
                      editor.valueOpt,
                      () => Option(row.src.exitPossibleQty).map(_.asInt),
                      editor.spinMax)
                  // The popup callback copies the entered value into both editor and row, then
                  // refreshes in the same order as onChange.
                  val p = new Popup(in, {(p:Popup) =>
                    editor.valueOpt = in.getValueAsInt
                    import raptor.RInt
                    row.kessaiLot = editor.valueOpt match {
                      case Some(v) => new RInt(v)
                      case None => null
                    }
                    posQModel.update()
                    model.fireDataUpdate()
                    editor.repaint()
                  })
                  showAsContext(tool, p, PopupLocater.withOffsetterOnBase(editor.valueCompo, in, -22))
                }
              }
            }
          // An existing editor is rebound to the current row and moved to its cell.
          case (editor, cache) =>
            setup(editor, cache, col)
        }
  
        table.tableView.revalidate()
    }          

  })

  table.model = model  
  prepareSingleSelection(table) // 単一行のみ選択可能にする
    
  append(table) // コンポジションにテーブル登録
  // Two renderer instances serve all rows. Each call sets data to the requested row before
  // returning the renderer, and any unknown row type falls back to the position renderer.
  table.rowRenderFactory = new RowRenderFactory(){
    private var render1 = new _PositionRowRender()
    private var render2 = new CPRowRender(table)
    
    override def getRowRender(row:RowData): RowRender = {
      val render = row match {
        case _:CloseOrderModel#CloseRow => render1
        case _:CPRow => render2
        case _ => render1
      }
      render.data = row
      render
    }
    
    // Recreates both renderers so they are built with the new style.
    override def onChangeStyle() = {
      render1 = new _PositionRowRender()
      render2 = new CPRowRender(table)
    }
  }

  
  /**
   * Adapts a CloseRow to PositionRowRender by exposing its source position and its lot as an Int.
   */
  class _PositionRowRender extends PositionRowRender(table, this) {
    private def row = data.asInstanceOf[CloseOrderModel#CloseRow]
    override def position = row.src
    def kessaiLot = row.kessaiLot.asInt
  }

  // 下段選択情報部 ////////////////////////////////////
  
  object selectInfo extends ui.FontStyle{
    styleId = ('label)
    var text = ""
    /**
     * Draws text left-aligned and vertically centred in the client area minus padding, using the
     * label style's colour and font.
     */
    override def paint(g:Graph) = {
      super.paint(g)
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      g.color = color
      g.font = font
      g.draw(text, x,y,w,h, Style.LEFT, Style.CENTER)
    }
  }
  append(selectInfo)
  
  
  // 入力部 ///////////////////////////////////////////
  
  val inputForm = new CloseOrderForm()
  append(inputForm)
  // Shares this content's parsed parameters with the form.
  inputForm.param = param



  // 画面部品のレイアウト＆サイズ決定 ///////////////////////////
  onMeasure = {() =>
    (0,0)
  }
  
  // Stacks from the bottom up. selectInfo sits in the bottom padding strip, the form sits above it
  // with its measured height, and the table takes what remains, clamped at 0. Example: client.h
  // 600, padding top 10, bottom 30, form height 200 gives h 560, form y 370, table height 360 at y
  // 10.
  onLayout = {()=>
    val gap = 18
    val x = padding.left
    val w = client.w - padding.left_right
    var h = client.h - padding.top_bottom
    
    // これより下は下方向に積み上げ
    var y = padding.top + h
    
    selectInfo.doMeasure
    selectInfo.doLayoutWith(w, padding.bottom)
    selectInfo.offset(x, client.h - padding.bottom)
    
    inputForm.doMeasure
    inputForm.doLayoutWith(client.w, -1)
    y -= inputForm.client.h
    inputForm.offset(0, y)
    h = (h - inputForm.client.h) max 0
    
    // これより上は上方向に積み上げ
    table.doMeasure
    table.doLayoutWith(w, h)
    y -= table.client.h
    table.offset(x, y)

  }

  

  
  // Closes this content when the exit event arrives and consumes the event so it goes no further.
  on ('onClosePositionExit) { (e:Event) =>
    tool.closeContent(this)
    e.consume
  }
  
  object posQModel extends PosQModel() {
    /**
     * Keeps only lots from 1 up to exitPossibleQty. With exitPossibleQty 5, lots 0 and 6 are
     * dropped and lot 3 is kept. The summary shows "--" when avrExecPrice is None.
     */
    def update() = {
      val _posQ = model.iterator.collect({
        case row:CloseOrderModel#CloseRow => (row.src, row.kessaiLot.asInt)
      }).filter({ case (p,q) => q > 0 && q <= p.exitPossibleQty.asInt }).toSeq
      setPosQ(_posQ)
      fireUpdate()
      selectInfo.text = s"対象ポジション数 ${_posQ.size}件  合計 ${sumLot}Lot 平均約定価格 ${avrExecPrice.getOrElse("--")}"
    }
  }
  
  /**
   * These two fields select the mode. With the defaults (an empty list and a null order id), close
   * mode applies.
   */
  var closePosIdList = Seq.empty[String]
  /**
   * Guards against re-entry while onParamApplied runs from the data-change handler.
   */
  private var applyingParam = false
  var changeOrderId:String = _
  var changePrice1:Option[raptor.RDecimal] = None
  var changePrice2:Option[raptor.RDecimal] = None
  var changeTrigger:Option[raptor.RDecimal] = None
  var changeTrail1:Option[raptor.RDecimal] = None
  var changeTrail2:Option[raptor.RDecimal] = None
  
  override def kind = "closeorder"
  override def sendCapturePrefix = "決済注文"
  
  override def onInit() = {

    // 注文変更対象の注文をフォームへセットする
    def _setAsOrderChange(order:OrderBundle) = {
      import CloseOrderForm.getFormTabCode
      // The tab code from the order decides the visible tab: all five tabs are hidden, then only
      // that one is shown and selected.
      var _tab = getFormTabCode(order)
      
      // タブコントロール設定
      Seq('nari,'normal,'jikan,'oco,'stream).foreach{ inputForm.tab(_).isVisible = false  }
      inputForm.tab(_tab).isVisible = true
      inputForm.changeTab(_tab)
      
      // 各フォーム入力内容設定
      _tab match {
        
        case 'normal =>
          // getOTypeWithTrig splits the order type into a base type and a trigger flag. A plain
          // limit order fills the rate from orderPrice, the two stop kinds from triggerPrice, and
          // any other type clears it.
          val (otype1, isTrig1) = getOTypeWithTrig(order.o1.orderType)
          inputForm.tabNORM.otypeLabel.value = otype1
          inputForm.tabNORM.otypeLabel.side = order.o1.buySellType
          inputForm.tabNORM.otypeLabel.show
          inputForm.tabNORM.otypeRow.changeOrderType(otype1)
          inputForm.tabNORM.otypeRow.side = order.o1.buySellType
          inputForm.tabNORM.otypeRow.hide
          inputForm.tabNORM.rateInput.setValueAsRate(otype1 match {
              case ROrderType.SASI => order.o1.orderPrice
              case ROrderType.CSASI | ROrderType.BACSASI => order.o1.triggerPrice
              case _ => null
          })
            
          // Prices passed in the parameters are applied after the order's own values, so they take
          // precedence.
          changePrice1.foreach( inputForm.tabNORM.rateInput.setValueAsRate(_) )
          inputForm.tabNORM.trailInput.valueOpt = Option(changeTrail1.getOrElse(order.o1.adjPrice))
          inputForm.tabNORM.trigInput.side = order.o1.buySellType
          inputForm.tabNORM.trigInput.isUse = isTrig1
          inputForm.tabNORM.trigInput.checkbox.isEnabled = false
          inputForm.tabNORM.trigInput.value = order.o1.activatePrice
          // The trigger row is shown only for trigger orders. It can be edited only while the
          // order status is not isInOrder, and its checkbox is always disabled.
          if (isTrig1) {
            inputForm.tabNORM.trigInput.show
            if (order.o1.orderStatus.isInOrder) 
                 inputForm.tabNORM.trigInput.isEnabled = false
            else inputForm.tabNORM.trigInput.isEnabled = true
          } else {
            inputForm.tabNORM.trigInput.hide
          }
          changeTrigger.foreach( inputForm.tabNORM.trigInput.value = _ )
          
          inputForm.tabNORM.expireInput.expireType = order.o1.orderExpireType
          inputForm.tabNORM.expireInput.expireDate = order.o1.orderExpireDate
          inputForm.tabNORM.expireInput.expireTime = order.o1.orderExpireTime
            
          inputForm.tabNORM.toriCheck.isVisible = false
          inputForm.tabNORM.tateneButton.isVisible = false  // 返済注文では建値ボタンは封印
          
        case 'jikan =>
          inputForm.tabJIKAN.otypeLabel.value = order.o1.orderType
          inputForm.tabJIKAN.otypeLabel.side = order.o1.buySellType
          inputForm.tabJIKAN.otypeLabel.show
          inputForm.tabJIKAN.otypeRow.changeOrderType(order.o1.orderType)
          inputForm.tabJIKAN.otypeRow.side = order.o1.buySellType
          inputForm.tabJIKAN.otypeRow.hide
          // For any type other than the two handled here, the rate input keeps its current value.
          order.o1.orderType match {
              case ROrderType.TSASI => inputForm.tabJIKAN.rateInput.setValueAsRate(order.o1.orderPrice)
              case ROrderType.TCSASI => inputForm.tabJIKAN.rateInput.setValueAsRate(order.o1.triggerPrice)
              case _ =>
          }
            
          changePrice1.foreach( inputForm.tabJIKAN.rateInput.setValueAsRate(_) )
          
          inputForm.tabJIKAN.expireInput.expireDate = order.o1.orderExpireDate
          inputForm.tabJIKAN.expireInput.expireTime = order.o1.orderExpireTime
            
          inputForm.tabJIKAN.toriCheck.isVisible = false
          inputForm.tabJIKAN.tateneButton.isVisible = false  // 返済注文では建値ボタンは封印
          
        // The left column takes the limit leg o1; the right column takes the stop leg o2 and its
        // trigger price.
        case 'oco =>
          // 左列の通常注文設定
          inputForm.tabOCO.otypeLabel1.value = order.o1.orderType
          inputForm.tabOCO.otypeLabel1.side = order.o1.buySellType
          inputForm.tabOCO.rateInput1.setValueAsRate(order.o1.orderPrice)
          
          // 右列の逆指し注文（ロスカット）設定
          inputForm.tabOCO.otypeRow2.changeOrderType(order.o2.orderType)
          inputForm.tabOCO.otypeRow2.side = order.o2.buySellType
          inputForm.tabOCO.otypeRow2.hide
          inputForm.tabOCO.otypeLabel2.value = order.o2.orderType
          inputForm.tabOCO.otypeLabel2.side = order.o2.buySellType
          inputForm.tabOCO.otypeLabel2.show
            
          inputForm.tabOCO.rateInput2.setValueAsRate(order.o2.triggerPrice)
          inputForm.tabOCO.trailInput2.valueOpt = Option(changeTrail2.getOrElse(order.o2.adjPrice))
          
          inputForm.tabOCO.expireInput.expireType = order.o1.orderExpireType
          inputForm.tabOCO.expireInput.expireDate = order.o1.orderExpireDate
          inputForm.tabOCO.expireInput.expireTime = order.o1.orderExpireTime
            
          changePrice1.foreach( inputForm.tabOCO.rateInput1.setValueAsRate(_) )
          changePrice2.foreach( inputForm.tabOCO.rateInput2.setValueAsRate(_) )
          
          inputForm.tabOCO.toriCheck.isVisible = false

      }
    }

    // The ids and prices come from the "target" map, and prices are parsed from strings into
    // RDecimal. If "position" is absent the list becomes null, and if "order" is absent the order
    // id stays null.
    param.get("target") match {
      case Some(p) =>
        val m = p.asInstanceOf[ Map[String,Any] ]
        
        closePosIdList = m.get("position").map(_.asInstanceOf[Seq[String]]).orNull
        changeOrderId  = m.get("order").map{case s:String => s }.orNull
        changePrice1   = m.get("price1").map{case s:String => raptor.RDecimal(s) }
        changePrice2   = m.get("price2").map{case s:String => raptor.RDecimal(s) }
        changeTrigger  = m.get("trigger").map{case s:String => raptor.RDecimal(s) }
        changeTrail1   = m.get("trail1").map{case s:String => raptor.RDecimal(s) }
        changeTrail2   = m.get("trail2").map{case s:String => raptor.RDecimal(s) }
      case None =>
    }
    
    (closePosIdList, changeOrderId) match {
      // Close mode is chosen whenever the order id is null, even if the position list is null too.
      case (_, null) =>
        // 決済注文処理のポジション選択時初期化
        model.onDataChange { e =>
          inputForm.onInit(posQModel)
          posQModel.update()
    
          if (posQModel.isSingle) {
            // 単一
            // デフォルト通常
            inputForm.changeTab('normal)
            changePrice1.foreach(inputForm.tabNORM.rateInput.setValueAsRate(_))
          } else if (posQModel.isMulti) {
            // 複数
            // デフォルト即時
            Seq('normal,'jikan,'oco,'stream).foreach({ inputForm.tab(_).isVisible = false })
            inputForm.changeTab('nari)
          } else {
            // ポジション無し
            // 注文を送れない状態表示
            Seq('nari,'normal,'jikan,'oco,'stream).
              map(inputForm.tab.tabOpt(_)).collect{case Some(a) => a}.foreach{ _.isOrderable = false }
            changeTitle("決済注文(ポジション無し)")
          }
          if (!applyingParam) { applyingParam = true; onParamApplied(Content.PA_INIT); applyingParam = false } // it re-sorts the model, which fires this again
        }
        
      // Change mode: the title carries the order id, and the form is initialised once before any
      // data arrives.
      case (null, _) =>
        // 注文訂正変更処理初期化
        inputForm.onInit(posQModel)
        changeTitle(s"決済注文変更(${changeOrderId})")

        model.onDataChange { case e =>
          
          // モデルデータ更新時に
          // 参照注文が存在しないなら全部の注文フォームを押せない状態表示
          posQModel.update()
          // On every data change the order is looked up again. If found, the form is refilled from
          // it; otherwise every tab is marked not orderable.
          inputForm.onInit(posQModel) // the pair and side come with the rows, as in close-position mode
    
          tool.raptor.orderDB.orderBundleMapForUI.get(changeOrderId) match {
            case Some(ord) =>
    
              inputForm.orderOpt = Option(ord)
              _setAsOrderChange(ord)
    
            case None =>
              Seq('nari,'normal,'jikan,'oco,'stream).
                map(inputForm.tab.tabOpt(_)).collect{case Some(a) => a}.foreach{ _.isOrderable = false }
              changeTitle(s"決済注文変更(注文無し:${changeOrderId})")
          }
        }
        // Here parameters are applied once directly, while in close mode they are applied from
        // inside the data-change handler.
        onParamApplied(Content.PA_INIT)
    }
    
    // 確認無し注文設定の復元
    tool.appSetting.getOrderNoConfirmSetting match {
      case 1 =>
        val isCheck = param.getOrElse("noConfirmCheck", false).asInstanceOf[Boolean]
        inputForm.orderBtnBar.noConfirmCheck.foreach{_.isCheck = isCheck }
        inputForm.orderBtnBar.setNoConfirm(isCheck)
      case _ =>
        inputForm.orderBtnBar.noConfirmCheck.foreach{_.isCheck = false }
        inputForm.orderBtnBar.setNoConfirm(false)
    }
  }

  override def onResume() = {
    // The old listener is removed first, so only one rate listener is held at a time.
    closeHandler
    (closePosIdList, changeOrderId) match {
      case (ids, null) =>
        // A null position list becomes Nil before the source is attached.
        model.setSource(tool.raptor, Option(ids).map(_.toSeq).getOrElse(Nil))    // 新規決済注文用
      case (null, oid) =>
        model.setSourceForChangeOrder(tool.raptor, oid, table) // 注文変更用
    }
    // Each market rate update is forwarded to the form pane that is currently selected, if there
    // is one.
    rateHandler = tool.raptor.rateDB.onMKTForUi{ rate:Rate=> inputForm.getSelectedPainOpt.foreach(_.setRate(rate)) }
  }

  override def onPause() = {
    // Detaches the model source and pauses the form, then drops the rate listener until onResume
    // attaches a new one.
    model.disconnectSource
    inputForm.pause
    closeHandler
  }
  override def onDispose() = {
    // Like onPause, but disposes the form instead of pausing it.
    model.disconnectSource
    closeHandler
    inputForm.dispose
    info("CloseOrder : disposed")
  }
  
  override def onChangeOptionSettings() = {
    // Option changes only need the table laid out again.
    table.revalidate
  }

  // パラメータの反映
  override def onParamApplied(paStatus: Int) = {
    // Restores the saved table settings, re-applies sorting and rebuilds the structure, then
    // passes the parameters to the form.
    table.model.setSaveParam( param.get("table") )
    table.model.onSortChanged
    table.onStructureChanged
    inputForm.param = param
    inputForm.applyParam(paStatus)
  }
  
  // パラメータの保存要求時
  override def onSaveParam = {
    // Mirrors onParamApplied: the table and form write their state into param.
    param.update("table", table.model.getSaveParam)
    inputForm.param = param
    inputForm.saveParam
  }

  override def getSettingScreen = Content.createEmptySetting
  
  // ローカル関数 ///////////////////////////
  
  private def closeHandler() = {
    if (rateHandler != null) {
      rateHandler.remove
      rateHandler = null
    }
  }
  
  /**
   * Null whenever no market-rate listener is attached.
   */
  var rateHandler:ui.ListenerHandler = _ // MKTの変動ハンドラ

}
