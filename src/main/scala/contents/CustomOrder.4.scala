package contents

import scala.collection.mutable.ListBuffer

import assist.CPSync
import assist.CPSyncScope
import assist.CheckRowValue
import assist.GroupingSyncCompo
import assist.IndividualWindowScaleRow
import assist.RowValue
import assist.SettingScreen
import assist.SyncGroup
import assist.SyncGroupCategory
import assist.SyncGroupContent
import desktop.AnalyzeMousePosContent
import desktop.AutoSavableOnClose
import desktop.Content
import desktop.FitModeContent
import desktop.OptionSettingListener
import desktop.ScalableWindowContent
import orderform.OrderClickInfoForCustomQuickOrder
import orderform.OrderForm
import orderform.RatePanel
import orderform.Validation
import raptor.CP
import raptor.RSide
import ui.CheckItem
import ui.Compo
import ui.PopupRoot
import ui.StyleCompo
import ui.UI
import util.Config
import util.Json
import util.Log

class CustomOrder extends Log with StyleCompo with PopupRoot with Validation with FitModeContent
  with OptionSettingListener with CPSync with GroupingSyncCompo with ScalableWindowContent with AnalyzeMousePosContent
  with AutoSavableOnClose {

  private def createOrderClickInfo(): OrderClickInfoForCustomQuickOrder = {
    val oci = new OrderClickInfoForCustomQuickOrder()
    val content = Some(this)
    oci.content = content
    // content is always Some(this), so the 0 fallback is never used. Math.abs keeps Int.MinValue
    // negative, so that one hash stays negative.
    oci.scrHashCode = content.map(c => Math.abs(c.hashCode)).getOrElse(0)
    oci.matrix = Some(getPartsIDMatrix())
    oci
  }

  override def onAttached() = {
    super.onAttached()
    ratePanel.setLocker(locker)
    cpSideButtonBox.setLocker(locker)
    dotenButtonBox.setLocker(locker)

    // CP sync is only set up once tool exists.
    if (tool != null) {
      updateCPSync()
    }

  }

  override def onInit() {

    ratePanel.clickMode = RatePanel.CLICKMODE_SEND

    // 入力項目の初期化
    inputBox.onInit()
    inputBox.preferredWidth = CustomOrderLayoutSetting.width

    // Both buttons start disabled until onResume checks positions for cp.
    updateButtonEnabled(false, false)

    onParamApplied(Content.PA_INIT)
  }

  override def onResume() {

    // Handlers from an earlier resume are closed before new ones are pushed, so resuming twice
    // does not double them.
    closeHandler()

    // レート
    handlerStack.push(tool.raptor.rateDB.onMKTForUi { rate =>
      if (rate.cp == cp) {
        setRate(rate)
      }
    })
    val rateOpt = tool.raptor.rateDB.rate(cp)
    ratePanel.clearRate()
    rateOpt.foreach { rate =>
      setRate(rate)
    }

    // 口座
    def updateAccount(): Unit = {
      Option(tool.raptor.accountDB.accoutForUi) foreach { account =>
        orderAvailableLot.setAccount(account)
      }
    }
    handlerStack.push(tool.raptor.accountDB.on(Symbol("onChangeAccount")) { event =>
      updateAccount()
    })
    // If the account DB is not ready, the onChangeAccount handler fills the account later.
    if (tool.raptor.accountDB.isReadyForUI) {
      updateAccount()
    }

    // 会計情報＆サマリ
    handlerStack.push(tool.raptor.kaikei.onKaikei { event =>
      updateKaikei()
    })
    updateKaikei()

    // ポジション一覧
    def checkPostiionsExists() = {
      val existsBuy = tool.raptor.positionDB.cpSetForUI.exists(cp, RSide.BUY)
      val existsSell = tool.raptor.positionDB.cpSetForUI.exists(cp, RSide.SELL)
      updateButtonEnabled(existsBuy, existsSell)
    }
    handlerStack.push(tool.raptor.positionDB.onInitOnUI { event =>
      checkPostiionsExists()
    })
    handlerStack.push(tool.raptor.positionDB.onPositionOnUI { (p, _, _) =>
      if (p.symbolCode == cp) {
        checkPostiionsExists()
      }
    })
    handlerStack.push(tool.raptor.positionDB.onRemoveOnUI { posList =>
      // A removal batch may hold other pairs. Only refresh when one removed position matches cp.
      posList.find(p => p.symbolCode == cp) match {
        case None =>
        case Some(p) =>
          checkPostiionsExists()
      }
    })
    checkPostiionsExists()

    // ロック状態の変更
    handlerStack.push(locker.onUnLockEvent {
      allCloseSendBtn.revalidate()
      allCloseConfirmBtn.revalidate()
      ratePanel.revalidate()
      cpSideButtonBox.revalidate()
      dotenButtonBox.revalidate()
    })
    handlerStack.push(locker.onLockEvent {
      allCloseSendBtn.revalidate()
      allCloseConfirmBtn.revalidate()
      ratePanel.revalidate()
      cpSideButtonBox.revalidate()
      dotenButtonBox.revalidate()
    })

    onChangeOptionSettings()

    applyWindowScale()
  }

  def updateKaikei() = {
    Option(tool.raptor.kaikei.resultForUi) foreach { kaikei =>
      orderAvailableLot.setKaikei(kaikei)
    }
    // No summary for cp passes null to the summary.
    val p = tool.raptor.kaikei.resultSummaryForUI(cp).getOrElse(null)
    // Any value other than "all" (for example "nolock") uses the no-lock totals.
    param.getOrElse("positionSummaryDisplayType", "all") match {
      case "all" =>
        summary.setKaikei(p)
      case _ =>
        summary.setKaikeiNoLock(p)
    }
    summary.repaint()
  }

  override def onPause() {
    closeHandler
    ratePanel.pause
    clockPanel.onPause()
  }

  override def onDispose() {
    clockPanel.onDispose()
    ratePanel.dispose
    closeHandler
  }

  // 通貨ペア同期：初期化
  def updateCPSync() {
    cpPanel.cpSelector.syncScope = CPSyncScope.get(this)
    cpPanel.revalidate
  }

  // 通貨ペア同期：ヘッダの通貨ペア選択項目の変更
  override def onCPSyncCPChanged(newcp: CP) {
    // With grouping on, header sync events are ignored and cp follows onGroupSyncChanged instead.
    if (!isUseGrouping) {
      if (cp != newcp) {
        cp = newcp
        initForCPChange()
      }
    }
  }

  // 通貨ペア同期：同期カテゴリ範囲内にマウスが入った
  override def onCPSyncAreaEntered: Unit = {
    if (!isUseGrouping) {
      cpPanel.cpSelector.isCPAreaEnter = true
      cpPanel.cpSelector.revalidate()
    }
  }

  // 通貨ペア同期：同期カテゴリ範囲内からマウスが出た
  override def onCPSyncAreaExited: Unit = {
    if (!isUseGrouping) {
      cpPanel.cpSelector.isCPAreaEnter = false
      cpPanel.cpSelector.revalidate()
    }
  }

  // 通貨ペア同期：同期対象(他Content等)の追加・削除等
  override def onCPSyncRefresh: Unit = {
    updateCPSync()
    cpPanel.cpSelector.revalidate()
  }

  // グループ同期：同期反映
  override def onGroupSyncChanged(content: SyncGroupContent) = content match {
    case SyncGroupContent.CP(newcp, _) =>
      if (cp != newcp) {
        cp = newcp
        initForCPChange()
      }
    case _ =>
  }

  // グループ同期：マウスが範囲内に入った
  override def onGroupSyncAreaEntered(category: SyncGroupCategory) = category match {
    case SyncGroupCategory.CP =>
      cpPanel.cpSelector.isCPAreaEnter = true
      cpPanel.cpSelector.revalidate()
    case _ =>
  }

  // グループ同期：マウスが範囲内から出た
  override def onGroupSyncAreaExited(category: SyncGroupCategory) = category match {
    case SyncGroupCategory.CP =>
      cpPanel.cpSelector.isCPAreaEnter = false
      cpPanel.cpSelector.revalidate()
    case _ =>
  }

  override def onGroupSyncRefresh() = this.revalidate()

  // グループ同期：カテゴリごとの同期リンクグループの取得
  override def getGroupSyncGroup(category: SyncGroupCategory): Option[SyncGroup] = {
    if (isUseGrouping == false) None
    else category match {
      case SyncGroupCategory.CP => Some(cpGroup)
      case _ => None
    }
  }

  // グループ同期：現在値の取得
  override def getCurrentValue(category: SyncGroupCategory, group: SyncGroup): Option[SyncGroupContent] = category match {
    // Gives a value only while grouping is on. It returns cpGroup whatever group is passed in.
    case SyncGroupCategory.CP if getGroupSyncGroup(category).isDefined => Some(SyncGroupContent.CP(cp, getGroupSyncGroup(category).get))
    case _ => None
  }

  // グループ同期：指定グループの通貨ペアを自分に適用
  private def applyGroupCp(grp: SyncGroup) = {
    GroupingSyncCompo.getSyncGroupContent(this, SyncGroupCategory.CP, grp) match {
      case Some(syncContent: SyncGroupContent.CP) =>
        val syncCp = syncContent.cp
        if (cp != syncCp) {
          cp = syncCp
          initForCPChange()
        }
      case _ =>
    }
  }

  override def onChangeOptionSettings(): Unit = {

    orderAvailableLot.setOptionSettings()
    inputBox.onChangeOptionSettings()

    changeTitle(windowTitle(cp))

    revalidate()

    // The fit mode update is run on the UI thread.
    UI.runOnUI {
      tool.getWindowControler(this).updateContentFitMode()
    }
  }

  override def getSaveParamAsJSON(): String = {

    // パラメータ保存（初期化以外）
    onSaveParam()

    // cpSyncScope is only put into param for the setting screen. It is dropped so it is never
    // saved. The live scope is held by the window and desktop modes.
    if (param.isDefinedAt("cpSyncScope")) {
      param.remove("cpSyncScope")
    }

    // マップをJSONに変換して返す
    Json.marshal(param)
  }

  override protected def onSaveParam() {
    param += ("cp" -> cp.code)
    param += ("cpGroup" -> cpGroup.code)
    param += ("useGrouping" -> useGrouping)
    inputBox.onSaveParam(param)
  }

  override def onParamApplied(paStatus: Int): Unit = {

    // 通貨ペア /////////////////////////////////////////////////////

    val newcpcode = param.getOrElse("cp", tool.appSetting.getDefaultCPCode).asInstanceOf[Int]
    val newcp = tool.raptor.cpMap(newcpcode)

    val newSyncScopeOpt = param.get("cpSyncScope") collect { case s: String => CPSyncScope.getByCode(s) }

    newSyncScopeOpt.foreach { newSetting =>
      // A scope change in params is only applied on PA_CLOSING_GEAR. For any other status it is
      // ignored and then removed below.
      paStatus match {
        case Content.PA_CLOSING_GEAR =>
          ((CPSyncScope.get(this), newSetting)) match {
            case (a, b) if a == b =>
            case (_, CPSyncScope.GROUPING) =>
              param.update("useGrouping", "on")
            case (_, CPSyncScope.IN_WINDOW) =>
              val windowsCon = tool.getWindowControler(this)
              windowsCon.cpSyncMode = 1
              CPSyncScope.refreshInDesktop(windowsCon.desktop)
              changeTitle(title)
              param.update("useGrouping", "off")
            case (_, CPSyncScope.IN_TAB) =>
              val windowsCon = tool.getWindowControler(this)
              windowsCon.cpSyncMode = 0
              windowsCon.desktop.cpSyncMode = 1
              windowsCon.desktop.tabBtn.revalidate()
              CPSyncScope.refreshInDesktop(windowsCon.desktop)
              changeTitle(title)
              param.update("useGrouping", "off")
            case (CPSyncScope.IN_WINDOW, CPSyncScope.OFF) =>
              val windowsCon = tool.getWindowControler(this)
              windowsCon.cpSyncMode = 0
              CPSyncScope.refreshInWindow(windowsCon)
              param.update("useGrouping", "off")
            case (CPSyncScope.IN_TAB, CPSyncScope.OFF) =>
              val windowsCon = tool.getWindowControler(this)
              windowsCon.cpSyncMode = 0
              windowsCon.desktop.cpSyncMode = 0
              windowsCon.desktop.tabBtn.revalidate()
              CPSyncScope.refreshInDesktop(windowsCon.desktop)
              param.update("useGrouping", "off")
            case (CPSyncScope.GROUPING, CPSyncScope.OFF) =>
              val windowsCon = tool.getWindowControler(this)
              CPSyncScope.refreshInDesktop(windowsCon.desktop)
              param.update("useGrouping", "off")
          }
        case _ =>
      }
    }

    // ここに来たときには、CPSyncScopeと同期グループの反映は終わっているはず
    param.remove("cpSyncScope")

    // An unknown group code falls back to the default group.
    cpGroup = SyncGroup.getByCode(param.getOrElse("cpGroup", SyncGroup.defaultValue.code)) getOrElse SyncGroup.defaultValue
    useGrouping = param.getOrElse("useGrouping", "off").asInstanceOf[String]

    // The order differs by branch. On first apply initForCPChange runs before inputBox gets the
    // params. On a cp change it runs after, so it sees the already-applied inputs. Keep each
    // branch's order.
    if (cp == null) {
      cp = newcp
      initForCPChange()
      inputBox.onParamApplied(param, Some(true))
    } else if (cp == newcp) {
      inputBox.onParamApplied(param, Some(true))
    } else {
      cp = newcp
      inputBox.onParamApplied(param, Some(true))
      initForCPChange()
    }

    ////////////////////////////////////////////////////// 通貨ペア

    // 入力項目 /////////////////////////////////////////////////////
    // visible status of inputs

    // 表示項目の設定値（リストまたはチェック状態のマップ）をキーの集合にする
    def piyo(target: String): Set[String] = {
      // A setting may be stored either as a list of keys or as a map of check states. Only keys
      // mapped to true count, so Map("hl" -> true, "od" -> false) gives Set("hl").
      param.getOrElse(target, Seq.empty[String]) match {
        case dispItemList: Seq[_] =>
          dispItemList.asInstanceOf[Seq[String]].toSet
        case dispItemMap: Map[_, _] =>
          dispItemMap.asInstanceOf[Map[String, Boolean]].filter(_._2).keys.toSet
      }
    }
    // The three settings share one key set, so a key must not repeat across them with a different
    // meaning.
    val o = scala.collection.mutable.HashSet.empty[String]
    o ++= piyo("closeopt")
    o ++= piyo("viewitem1")
    o ++= piyo("viewitem2")

    // 決済注文ボタン 
    inputBox.setVisible(
      sasi = o.contains("ksasi"),
      csasi = o.contains("kcsasi"),
      bacsasi = o.contains("kbacsasi"),
      trail = o.contains("ktrail"))

    // レート 
    def fuga(key: String, c: Compo) = c.isVisible = o.contains(key)

    // One setting key toggles two components together.
    fuga("hl", ohldnt.high)
    fuga("hl", ohldnt.low)
    fuga("od", ohldnt.open)
    fuga("od", ohldnt.diff)
    fuga("nt", ohldnt.nycl)
    fuga("nt", ohldnt.time)

    // サマリ
    summary.isViewLot = o.contains("zlot")
    summary.isViewAvr = o.contains("avrrate")
    summary.isViewPipProf = o.contains("pipprofit")
    summary.isViewProf = o.contains("profit")
    summary.isViewSumProf = o.contains("sumprofit")

    // initForCPChange may already have run above for a new cp. A template applies it again after
    // the straddle refresh.
    if (Content.PA_TEMPLATE == paStatus) {
      // テンプレート適用時は両建と通貨ペアを再設定する
      inputBox.refreshStraddle()
      initForCPChange()
    }
    // This is read after a possible refreshStraddle, so the selector shows the refreshed value.
    straddleSelector.straddle = inputBox.straddleValue
    // Only an exact "on" locks. A missing value counts as off.
    val straddleLock = param.getOrElse("straddleLock", "off") == "on"
    straddleSelector.isEnabled = !straddleLock
    inputBox.setIsStraddleLockForSimple(straddleLock)

    clockPanel.init(param)

    buildLayout()

    // 初期化時以外はsummaryを更新する
    if (paStatus != Content.PA_INIT) {
      updateKaikei()
    }

    applyWindowScale()

    updateCPSync()

    revalidate()
    repaint()
  }

  override def getSettingScreen(): SettingScreen = {

    // チェック項目の生成（初期状態は未チェック）
    def hoge(hoge: (Symbol, String)*) = {
      hoge map {
        case (id, t) =>
          val c = new CheckItem(id, t)
          c.isCheck = false
          c
      }
    }

    // 決済注文のチェック項目（逆指・トレール・BIDASK逆指は排他）
    def makeKessai(): CheckRowValue = {
      val csasi = new CheckItem(Symbol("kcsasi"), "逆指")
      val trail = new CheckItem(Symbol("ktrail"), "トレール")
      val bacsasi = new CheckItem(Symbol("kbacsasi"), "BIDASK逆指")
      // Checking any of the three unchecks the other two, so at most one of them stays checked.
      // Unchecking changes nothing else.
      csasi.onToggle { checked =>
        if (checked) {
          trail.isCheck = false
          trail.repaint()
          bacsasi.isCheck = false
          bacsasi.repaint()
        }
      }
      trail.onToggle { checked =>
        if (checked) {
          csasi.isCheck = false
          csasi.repaint()
          bacsasi.isCheck = false
          bacsasi.repaint()
        }
      }
      bacsasi.onToggle { checked =>
        if (checked) {
          csasi.isCheck = false
          csasi.repaint()
          trail.isCheck = false
          trail.repaint()
        }
      }

      val c = new CheckRowValue
      // Both branches add the same four items, so positions in the row match. Only bacsasi's
      // visibility differs.
      tool.appSetting.getBacsasiVisible match {
        case 1 =>
          bacsasi.isVisible = true
          c.newLine.appendAll(
            new CheckItem(Symbol("ksasi"), "指値"),
            csasi,
            trail,
            bacsasi)
        case _ =>
          bacsasi.isVisible = false
          c.newLine.appendAll(
            new CheckItem(Symbol("ksasi"), "指値"),
            csasi,
            trail,
            bacsasi)
      }
      c
    }

    // Seeds the screen with the current scope. onParamApplied and getSaveParamAsJSON remove it
    // again.
    param.put("cpSyncScope", CPSyncScope.get(this))

    val s = Content.createBaseSetting

    s.addRow("closeAutoSave", "終了時のレイアウト保存",
      RowValue.radio(Seq("save" -> "保存する", "noSave" -> "保存しない", "confirm" -> "毎回確認する")))

    s.addRow("windowScale", "表示倍率", new IndividualWindowScaleRow(tool.getWindowControler(this)))

    s.addRow("inputLayout", "入力項目", RowValue.radio(Seq("normal" -> "通常表示", "simple" -> "簡易表示", "popup" -> "ポップアップ表示")))
    s.addRow("straddleLock", "両建ロック", RowValue.radio(Seq("on" -> "使用する", "off" -> "使用しない")))
    s.addRow("closeopt", "決済注文", makeKessai())

    val r = new CheckRowValue
    r.appendRow(hoge(Symbol("hl") -> "高値/安値", Symbol("od") -> "始値/前日比", Symbol("nt") -> "NYCL/Time"))
    s.addRow("viewitem1", "表示項目(レート)", r)
    val r1 = new CheckRowValue
    r1.appendRow(hoge(Symbol("zlot") -> "残Lot数", Symbol("avrrate") -> "平均レート", Symbol("pipprofit") -> "pip損益", Symbol("profit") -> "評価損益"))
    r1.appendRow(hoge(Symbol("sumprofit") -> "評価損益合計"))
    s.addRow("viewitem2", "表示項目(サマリ)", r1)

    s.addRow("positionSummaryDisplayType", "表示項目（サマリ）の集計対象",
      RowValue.radio(Seq("all" -> "すべてのポジション", "nolock" -> "ロックポジション以外")))

    s.addRow("positionLinkParam", "ポジション指定決済のリンク",
      RowValue.check(Seq("cp" -> "ポジション一覧を開く際に通貨ペアで絞り込む")))

    s.addRow("sidecloseconfirm", "売買別全決済確認画面", RowValue.radio(Seq("show" -> "表示する", "hide" -> "表示しない")))

    s.addRow("closeconfirm", "全決済確認画面", RowValue.radio(Seq("show" -> "表示する", "hide" -> "表示しない")))

    s.addRow("dotenconfirm", "売買別ドテン確認画面", OrderForm.makeDotenRadioWithWarnForQuick)

    s.addRow("rateanimetype", "レート更新時の表示方法", RowValue.radio(Seq("anime" -> "背景色アニメ", "icon" -> "アイコン表示")))

    s.addRow("cpSyncScope", "通貨ペア変更の連動", CPSyncScope.cpSyncScopeRow)

    s.addRow("displaytype", "時計表示形式", RowValue.radio(Seq(
      "1" -> "hh:mm:ss (JST)",
      "2" -> "yyyy/mm/dd hh:mm:ss (JST)")))

    s.addRow("design", "時計デザイン", new ClockParts.DesignRow(Symbol("design")))

    s.addLinkedText("layoutEdit", "レイアウトの編集", Symbol("layoutEdit"))
    s.on(Symbol("layoutEdit")) {
      case _ =>
        UI.popup(new LayoutEditPopup(tool, thisContent))
    }

    if (Config.isDEMO == false) {
      s.footer.addItemSC2(Symbol("sendCapture"), "キャプチャ送信")
    }
    s.footer.addItemSC2(Symbol("template"), "テンプレートの適用・保存・管理")
    s
  }

  // レイアウトの計算  
  def calcChildSize(): CustomOrderSizeInformation = {
    val widths = ListBuffer.empty[Int]
    val heights = ListBuffer.empty[Int]
    val allys = ListBuffer.empty[Array[Int]]

    // 現在のパーツ配置を取得
    val mat = getPartsIDMatrix()

    // Example for one column with parts 100 and 50 high and vGap 4: ys = [0, 104], hsum = 158,
    // height = 154. The trailing vGap is removed, and an empty column keeps height 0.
    for (x <- 0 to CustomOrderLayoutSetting.xMax - 1) {
      // 幅は列の中で一番幅の広いもの、高さは列の中のコンポの高さの合計
      var wmax = 0
      var hsum = 0
      val ys = ListBuffer.empty[Int]
      for (y <- 0 to CustomOrderLayoutSetting.yMax - 1) {
        // The matrix is indexed row first, as mat(y)(x).
        val pid = mat(y)(x)
        val w = pid match {
          // Any non-empty id widens the column to width + hGap, even when getParts finds no
          // component.
          case s: String => if (s.nonEmpty) CustomOrderLayoutSetting.width + hGap else 0
          case _ => 0 // 未配置
        }
        wmax = Math.max(w, wmax)

        val h = getParts(mat(y)(x)) match {
          case Some(compo: Compo) =>
            // doMeasure runs before scroll.h is read, so the height is current.
            compo.doMeasure()
            compo.scroll.h + vGap
          case _ => 0 // 未配置
        }
        // このy位置でのyを記録
        ys += hsum
        hsum += h
      }
      widths += wmax
      // 縦の隙間を引いて整理
      heights += (if (hsum != 0) hsum - vGap else hsum)
      allys += ys.toArray
    }

    new CustomOrderSizeInformation(widths.toArray, heights.toArray, allys.toArray)
  }

  def buildLayout() {

    // 一旦すべて不可視にする
    for (c <- children) c.isVisible = false

    // 現在のパーツ配置を取得
    val mat = getPartsIDMatrix()

    for (y <- 0 to CustomOrderLayoutSetting.yMax - 1) {
      anonfunBuildLayout1(mat, y)
    }

  }
}
