package contents

import assist.IndividualWindowScaleRow
import assist.RowValue
import assist.SettingScreen
import desktop.AnalyzeMousePosContent
import desktop.AutoSavableOnClose
import desktop.Content
import desktop.EmptySettinger
import desktop.FitModeContent
import desktop.OptionSettingListener
import desktop.ScalableWindowContent
import ui.Event
import util.Config
import util.Log

class OpenOrder extends Log
    with EmptySettinger with FitModeContent with OptionSettingListener
    with ScalableWindowContent
    with AnalyzeMousePosContent
    with AutoSavableOnClose {

  /**
   * Clears the field after removal, so calling it again from onPause and then onDispose does
   * nothing.
   */
  private def closeHandler {
    if (rateHandler != null) {
      rateHandler.remove()
      rateHandler = null
    }
  }
  /**
   * このウィンドウが開いた時
   */
  override def onResume = {

    // Removes any earlier rate handler first, so a second resume without a pause never leaves two
    // rate subscriptions running.
    closeHandler
    rateHandler = tool.raptor.rateDB.onMKTForUi {
      rate =>
        inputForm.getSelectedPainOpt.foreach(_.setRate(rate))
    }

    handlerStack push tool.raptor.accountDB.on(
      'onChangeAccount,
      (evt: Event) => {
	    Option(tool.raptor.accountDB.accoutForUi).foreach(inputForm.setAccountForAll(_))
      })
    // The listener only reacts to later account changes; this applies an account that was already
    // loaded before it was registered.
    if(tool.raptor.accountDB.isReadyForUI){
      Option(tool.raptor.accountDB.accoutForUi).foreach(inputForm.setAccountForAll(_))
    }
    
    handlerStack push tool.raptor.kaikei.onKaikei(
      (evt: Event) => {
	    Option(tool.raptor.kaikei.resultForUi).foreach(inputForm.setKaikeiForAll(_))
      })
      
    inputForm.getSelectedPainOpt.foreach(_.onResumeTab)

    applyWindowScale
  }
  /**
   * このウィンドウが閉じた時
   */
  override def onPause = {
    closeHandler
    inputForm.pause
    removeDBHandler
  }

  /**
   * このウィンドウが破棄される時
   */
  override def onDispose {
    closeHandler
    inputForm.dispose
    removeDBHandler
    info("OpenOrder : disposed")
  }

  /**
   * オプション設定が変更された時
   */
  override def onChangeOptionSettings() {
    inputForm.getSelectedPainOpt.foreach {
      p =>
        p.onChangeOptionSettings
        if (openModel.nonChangeMode()) {
	      if (inputForm.isRepeatTimeOrder()){
	        changeTitle("リピート時間指定成行注文(" + p.tabCP.text + ")")
	      } else {
	        changeTitle("新規注文(" + p.tabCP.text + ")")
	      }
        }
        p.revalidate
    }
  }

  /**
   * パラメータが適用される時
   */
  override def onParamApplied(paStatus: Int) = {
    
    // Param is not passed to the form on PA_INIT, but the window scale is applied for every
    // status.
    if(Content.PA_INIT != paStatus){
      inputForm.param = param 
      inputForm.applyParam(paStatus)
    }
    
    applyWindowScale()
  }

  /**
   * パラメータを保存する時
   */
  override def onSaveParam() = {
    // Stores the selected tab id under "c" before the form saves its own values.
    param += ("c" -> inputForm.tab.selectedTabId.name)
    inputForm.param = param
    inputForm.saveParam()
  }

  /**
   * オプションウィンドウを作る必要がある時
   */
  override def getSettingScreen(): SettingScreen = {

    val s = Content.createBaseSetting
    
    if(enableAutoSave){
      s.addRow("closeAutoSave", "終了時のレイアウト保存", RowValue.radio(Seq("save" -> "保存する", "noSave" -> "保存しない", "confirm" -> "毎回確認する")))
    }
    
    s.addRow("windowScale", "表示倍率", new IndividualWindowScaleRow(tool.getWindowControler(this)))
    s.addRow("rateanimetype", "レート更新時の表示方法", RowValue.radio(Seq("anime" -> "背景色アニメ", "icon" -> "アイコン表示")))

    // The capture-send item is left out in demo builds.
    if (!Config.isDEMO)
      s.footer.addItemSC2('sendCapture, "キャプチャ送信")

    s.footer.addItemSC2('template, "テンプレートの適用・保存・管理")

    s
  }

}
