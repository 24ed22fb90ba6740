package desktop

import java.awt.event.{WindowAdapter, WindowEvent}
import javax.swing.JFrame

import scala.collection.mutable.ListBuffer

import app.{DPIManager, SettingFile}
import ui._
import util.{Config, Log}

object Desktop {
  final val WStyleOUTER = 1
  final val WStyleTOOL = 2
  final val WStyleFIXLAYOUT = 3
  final val WStyleTOP = 4
}

/** One desktop tab: its windows are shown while it is the current tab. */
class Desktop(val tabId: Int, var name: String, val manager: DesktopManager) {
  var cpSyncMode = 0
  val windows = ListBuffer.empty[WindowCon]
  val tabBtn: Button = new Button(Symbol("tab" + tabId), Attr('text -> name, 'focus -> false), 'desktop_tabbtn)
}

/** Registry id -> screen: its title and how it is built from its param JSON. */
object ContentRegistry extends Log {
  logTitle = "ContentRegistry"
  case class Entry(kind: String, title: String, make: String => Content)

  val menu: Seq[(String, Seq[Entry])] = Seq(
    "注文" -> Seq(
      Entry("openorder", "新規注文", new contents.OpenOrder(_, false)),
      Entry("openorder_repeat", "リピート時間指定成行注文", new contents.OpenOrder(_, true)),
      Entry("customorder", "カスタムクイック注文", new contents.CustomOrder(_)),
      Entry("closeorder", "決済注文", new contents.CloseOrder(_)),
      Entry("allkessai", "全決済注文", new contents.AllKessai(_))),
    "照会" -> Seq(
      Entry("position", "ポジション一覧", new contents.PositionList(_)),
      Entry("orderlist", "注文一覧", new contents.OrderList(_)),
      Entry("orderhis", "注文履歴", new contents.OrderHistory(_)),
      Entry("dailycontract", "当日約定履歴", new contents.DailyContractList(_)),
      Entry("marginstatus", "証拠金状況", new contents.MarginStatus(_)),
      Entry("torihiki", "取引条件", new contents.DealConditionList(_)),
      Entry("swap", "スワップ", new contents.Swap(_)),
      Entry("swaptransfer", "スワップ振替", new contents.SwapTransfer(_)),
      Entry("money", "入出金", new contents.MoneyInOut(_)),
      Entry("profitmonthly", "月間損益集計", new contents.ProfitLossMonthly(_)),
      Entry("profitperiod", "期間損益集計", new contents.ProfitLossPeriod(_)),
      Entry("reportdl", "報告書ダウンロード", null)), // a dialog: shown by TradeRoot
    "情報" -> Seq(
      Entry("chart", "チャート", new contents.Chart(_)),
      Entry("news", "ニュース", new contents.NewsList(_)),
      Entry("notice", "お知らせ", new contents.NoticeList(_)),
      Entry("comment", "コメント", new contents.CommentList(_)),
      Entry("clock", "時計", new contents.ClockView(_)),
      Entry("loginHistory", "ログイン履歴", new contents.LoginHistory(_)),
      Entry("log", "ログ", new contents.LogScreen(_)),
      Entry("analyzemousepos", "クリックログ分析", new contents.AnalyzeMousePos(_))))

  /** Screens opened from other screens only (they need a target). */
  val others = Seq(
    Entry("changecloseorder", "決済注文変更", new contents.ChangeCloseOrder(_)),
    Entry("orderupdhis", "注文変更履歴", new contents.OrderUpdateHistory(_)))

  val entries: Seq[Entry] = menu.flatMap(_._2) ++ others

  def find(kind: String): Option[Entry] = entries.find(_.kind == kind)

  def isAvailable(kind: String): Boolean = find(kind).isDefined

  /** A new screen of that kind built from its param JSON, or None if the kind is missing or not a screen. */
  def create(kind: String, paramJson: String): Option[Content] = for {
    e <- find(kind)
    make <- Option(e.make)
    c <- try Some(make(if (paramJson == null) "{}" else paramJson)) catch {
      case ex: Throwable =>
        err(s"cannot create $kind: $ex", ex)
        None
    }
  } yield c
}

/** The trade window: its root compo holds the menu bar, the desktop tabs and the toasts. */
class TradeRoot(dm: DesktopManager) extends StyleCompo with PopupRoot {
  styleId = 'contents
  val menuBar = Layout.createHorizontal(2)
  menuBar.padding(4, 2, 4, 2)
  val tabBar = Layout.createHorizontal(1)
  tabBar.padding(4, 2, 4, 2)
  append(menuBar)
  append(tabBar)

  for ((group, items) <- ContentRegistry.menu) {
    val b = new Button(Symbol(group), Attr('text -> group, 'focus -> false), 'sbutton)
    b.onClick { _ =>
      val m = new Menu
      for (e <- items) m.addItem(Symbol(e.kind), if (e.kind == "news") Config.dic('menunewslabel, e.title) else e.title)
      if (group == "情報") externalInfoLinks.foreach { g => m.addHR(); g.foreach { case (id, text) => m.addItem(id, text) } }
      showMenu(b, m) { id => if (id == 'reportdl) contents.ReportDownload.show(tool)
        else if (id.name.startsWith("exurl_")) openLink(id)
        else dm.openContents(id.name, "{}") }
    }
    menuBar.append(b)
  }
  /** The config's link menus (AppConfig exurl_services_1, cfdexurl_services, exurl_services_2): (exurl_* key, text). */
  private def links(key: String): Seq[(Symbol, String)] = Config.getOrElse(key, Nil) match {
    case s: Seq[Map[String, String] @unchecked] => s.map(m => Symbol(m.getOrElse("id", "")) -> m.getOrElse("text", ""))
    case _ => Nil
  }
  /** AppConfig externalInfoLinkList: groups of (key, text), the URL under exurl_<key>. */
  private def externalInfoLinks: Seq[Seq[(Symbol, String)]] = Config.getOrElse("externalInfoLinkList", Nil) match {
    case s: Seq[Seq[(Symbol, String)] @unchecked] => s.map(_.map { case (k, text) => Symbol("exurl_" + k.name) -> text })
    case _ => Nil
  }
  private def openLink(id: Symbol): Unit = id match {
    case 'exurl_license => showLicense()
    case 'exurl_about => showAbout()
    case _ => Config.asURI(id).foreach(UI.openBrowser(_))
  }
  private def showMessage(title: String, text: String): Unit = DialogBox.showMessage(tool, title, text)(())
  /** The texts of AppConfig licenseData, each under its id. */
  def showLicense(): Unit = showMessage("ライセンス", Config.getOrElse("licenseData", Nil).asInstanceOf[Seq[Map[String, String]]].map { m =>
    val text = Option(getClass.getResourceAsStream(m("file"))).map { in =>
      try new String(in.readAllBytes(), "UTF-8").trim finally in.close()
    }.getOrElse("")
    s"${m("id")}\n$text"
  }.mkString("\n\n"))
  def showAbout(): Unit = showMessage("バージョン情報", s"${Config.getEnvVerStr()}\n${Config.getOrElse("copyright", "")}")

  private val svcBtn = new Button('services, Attr('text -> "サービス", 'focus -> false), 'sbutton)
  svcBtn.onClick { _ =>
    val m = new Menu
    links("exurl_services_1").foreach { case (id, text) => m.addItem(id, text) }
    if (dm.restored && Config.getOrElse("enableCfdAmountTransfer", false) == true && tool.raptor.isOpenSecAccount) {
      m.addHR()
      links("cfdexurl_services").foreach { case (id, text) => m.addItem(id, text) }
    }
    m.addHR()
    links("exurl_services_2").foreach { case (id, text) => m.addItem(id, if (text.isEmpty) "バージョン情報" else text) }
    showMenu(svcBtn, m)(openLink)
  }
  menuBar.append(svcBtn)
  private val winBtn = new Button('window, Attr('text -> "ウィンドウ", 'focus -> false), 'sbutton)
  winBtn.onClick { _ =>
    val m = new Menu
    m.addItem('addDesktop, "デスクトップの追加")
    m.addItem('saveLayout, "レイアウトの保存")
    m.addItem('options, "オプション設定")
    m.addHR()
    m.addItem('exit, "ログアウトして終了")
    showMenu(winBtn, m) {
      case 'addDesktop => dm.selectDesktop(dm.addDesktop(s"デスクトップ${dm.getDesktops().size + 1}"))
      case 'saveLayout => dm.saveLayout()
      case 'options => OptionSetting.open(dm, this, winBtn)
      case 'exit => dm.exit()
      case _ =>
    }
  }
  menuBar.append(winBtn)

  private def showMenu(b: Compo, m: Menu)(f: Symbol => Unit): Unit = {
    val pop = new Popup(m)
    m.onClick { e =>
      e.target match {
        // Until the login has finished (the session's layout restored) only exit is taken.
        case item: MenuItem if item.isEnabled => pop.close(); if (dm.restored || item.id == 'exit) f(item.id)
        case _ =>
      }
    }
    showAsPulldown(b, pop)
  }

  def toasts = children.collect { case t: Toast => t }.toSeq

  onMeasure = () => {
    menuBar.doMeasure()
    tabBar.doMeasure()
    (menuBar.scroll.w max 400, 100)
  }
  onLayout = () => {
    menuBar.doLayoutWith(-1, -1)
    menuBar.offset(0, 0)
    tabBar.doLayoutWith(-1, -1)
    tabBar.offset(0, menuBar.client.h)
    // Toasts stack upward from the bottom centre.
    var y = client.h - 8
    for (t <- toasts.reverse if t.isVisible) {
      t.doMeasure()
      t.doLayoutWith(t.scroll.w min client.w, t.scroll.h)
      y -= t.client.h
      t.offset((client.w - t.client.w) / 2, y)
      y -= 4
    }
  }
}

/** The trade window itself. */
class TradeWindow(dm: DesktopManager) {
  val window = new JFrame(Config.getEnvVerStr())
  window.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE)
  Option(getClass.getResource(String.valueOf(Config.getOrElse("appIcon", "")))).foreach { u =>
    window.setIconImage(javax.imageio.ImageIO.read(u))
  }
  window.addWindowListener(new WindowAdapter {
    override def windowClosing(e: WindowEvent): Unit = dm.exit()
  })
  val root = new TradeRoot(dm)
}

/**
 * Holds the trade window, the desktop tabs and their windows; saves and restores them through the
 * layout file.
 */
class DesktopManager(ctx: UITool.Context, val layoutFile: SettingFile, val templateFile: SettingFile) extends Log {
  logTitle = "DesktopManager"
  ctx.desktopManager = this
  val tradeWindow = new TradeWindow(this)
  val rootTool = UITool(tradeWindow.root, ctx)
  ctx.toastHost = tradeWindow.root
  tradeWindow.window.add(rootTool.swing)

  private val desktops = ListBuffer.empty[Desktop]
  private var current: Desktop = null
  /** Called when the user asks to end the program; set by the start. */
  var onExit: () => Unit = () => ()

  def getDesktops(): Seq[Desktop] = desktops.toSeq
  def currentDesktop = current

  /** Shows the trade window at its saved rectangle, or centred at the default size. */
  def showTradeWindow(): Unit = {
    val saved = layoutFile.load().get("trade").collect { case m: collection.Map[String, Any] @unchecked => rectOf(m) }.flatten
    val r = saved.map(UI.correctWindowPosition).getOrElse(
      UI.computeWindowPositionForAppliStarting((1280 * DPIManager.defaultScale).toInt, (960 * DPIManager.defaultScale).toInt))
    tradeWindow.window.setBounds(r.x, r.y, r.w, r.h)
    tradeWindow.window.setVisible(true)
  }

  def addDesktop(name: String): Desktop = {
    val d = new Desktop(if (desktops.isEmpty) 1 else desktops.map(_.tabId).max + 1, name, this)
    d.tabBtn.onClick { _ => selectDesktop(d) }
    desktops += d
    tradeWindow.root.tabBar.append(d.tabBtn)
    tradeWindow.root.revalidate()
    d
  }

  def selectDesktop(d: Desktop): Unit = if (d ne current) {
    if (current != null) {
      current.windows.foreach(_.hide())
      current.tabBtn.setStyle('desktop_tabbtn)
    }
    current = d
    d.tabBtn.setStyle('desktop_tabbtn_sel)
    d.windows.toList.foreach(_.show(this))
    tradeWindow.root.repaint()
  }

  /** Opens a new window on the current desktop holding screen `kind`. */
  def openContents(kind: String, paramJson: String): Option[WindowCon] = {
    if (!ContentRegistry.isAvailable(kind)) {
      rootTool.toast(Toast.forError(s"この画面は利用できません: $kind"))
      return None
    }
    if (current == null) selectDesktop(addDesktop("デスクトップ1"))
    val w = new WindowCon(current, new ContentCon(kind, paramJson))
    current.windows += w
    w.show(this)
    if (w.content == null) { w.close(); None } else Some(w)
  }

  private var cascadeCount = 0
  /** Screen position of a new window: each one 24 px down and right of the last, from the top-left of the desktop area under the tabs; after 10 it starts again. */
  def cascadePosition(): (Int, Int) = {
    val p = rootTool.swing.getLocationOnScreen
    tradeWindow.root.doMeasure()
    val top = ((tradeWindow.root.menuBar.scroll.h + tradeWindow.root.tabBar.scroll.h + 8) * rootTool.swing.scale).toInt
    val n = cascadeCount % 10
    cascadeCount += 1
    (p.x + 16 + n * 24, p.y + top + n * 24)
  }

  def getContentConsInAllDesktops(): Seq[(Desktop, Seq[ContentCon])] = desktops.toSeq.map(d => (d, d.windows.toSeq.flatMap(_.cons)))
  def getActiveContents(): Seq[Content] = if (current == null) Nil else current.windows.toSeq.flatMap(_.contents)
  def getActiveContentsInAllDesktops: Seq[Content] = desktops.toSeq.flatMap(_.windows.flatMap(_.contents))

  /** Tells every open screen that the option settings changed. */
  def fireChangeOptionSettings(): Unit = getActiveContentsInAllDesktops.foreach {
    case l: OptionSettingListener => l.fireChangeOptionSettings()
    case _ =>
  }

  //---------------- layout ----------------
  private def rectOf(m: collection.Map[String, Any]): Option[Rect] = (m.get("x"), m.get("y"), m.get("w"), m.get("h")) match {
    case (Some(x: Int), Some(y: Int), Some(w: Int), Some(h: Int)) => Some(Rect(x, y, w, h))
    case _ => None
  }

  /** The screen's closeAutoSave ("save", "noSave" or "confirm"), "save" for screens without it (AutoSavableOnClose). */
  private def closeAutoSave(w: WindowCon): String = w.content match {
    case a: AutoSavableOnClose if a.enableAutoSave => String.valueOf(a.param.getOrElse("closeAutoSave", "confirm"))
    case _ => "save"
  }

  /** Whether the window goes into the saved layout; "confirm" follows the answer to askKeep. */
  private def keepInLayout(w: WindowCon): Boolean = closeAutoSave(w) match {
    case "save" => true
    case "noSave" => false
    case _ => !notKept(w)
  }

  private var notKept = Set.empty[WindowCon]
  /** Asks for each "confirm" window whether it goes into the layout, one after the other, then runs next. */
  private def askKeep(ws: List[WindowCon])(next: => Unit): Unit = ws match {
    case w :: rest if !Seq("save", "noSave").contains(closeAutoSave(w)) =>
      DialogBox.showQuestion(rootTool, "レイアウトの保存", s"「${w.content.title}」をレイアウトに保存しますか？") { yes =>
        if (!yes) notKept += w
        askKeep(rest)(next)
      }
    case _ :: rest => askKeep(rest)(next)
    case Nil => next
  }

  def layoutMap(ask: Boolean): Map[String, Any] = {
    val b = tradeWindow.window.getBounds
    Map(
      "trade" -> Map("x" -> b.x, "y" -> b.y, "w" -> b.width, "h" -> b.height),
      "current" -> (if (current == null) 0 else current.tabId),
      "desktops" -> desktops.toSeq.map { d =>
        Map("tabId" -> d.tabId, "name" -> d.name, "cpSyncMode" -> d.cpSyncMode,
          "windows" -> d.windows.toSeq.filter(w => !ask || keepInLayout(w)).map(_.toSave))
      })
  }

  def saveLayout(ask: Boolean = false): Unit = layoutFile.save(layoutMap(ask))

  /** Rebuilds the desktops and windows of the saved layout; only the current desktop's screens are created. */
  def restoreLayout(): Unit = {
    restored = true
    val m = layoutFile.load()
    val ds = m.get("desktops").collect { case s: Seq[Any] => s }.getOrElse(Nil)
    for (dv <- ds) dv match {
      case dm: collection.Map[String, Any] @unchecked =>
        val d = addDesktop(String.valueOf(dm.getOrElse("name", "デスクトップ")))
        d.cpSyncMode = dm.get("cpSyncMode").collect { case i: Int => i }.getOrElse(0)
        for (wv <- dm.get("windows").collect { case s: Seq[Any] => s }.getOrElse(Nil)) wv match {
          case wm: collection.Map[String, Any] @unchecked =>
            val w = new WindowCon(d, ContentCon.fromSave(wm))
            w.rect = rectOf(wm).orNull
            for (dv <- wm.get("docked").collect { case s: Seq[Any] => s }.getOrElse(Nil)) dv match {
              case cm: collection.Map[String, Any] @unchecked => w.base.divided.section.append(ContentCon.fromSave(cm))
              case _ =>
            }
            d.windows += w
          case _ =>
        }
        if (dm.get("tabId") == m.get("current")) selectDesktop(d)
      case _ =>
    }
    if (desktops.isEmpty) addDesktop("デスクトップ1")
    if (current == null) selectDesktop(desktops.head)
  }

  /** Set once the session's layout is restored; before that (at the login) exit keeps the saved layout. */
  private[desktop] var restored = false

  /** Ends the program: the "confirm" screens are asked whether they stay in the layout, then the layout is saved, every screen disposed, and onExit runs. */
  def exit(): Unit = askKeep(if (restored) desktops.toList.flatMap(_.windows) else Nil) {
    if (restored) try saveLayout(ask = true) catch { case e: Throwable => err("layout save failed", e) }
    for (d <- desktops; w <- d.windows.toList) {
      w.contents.foreach(_.doDispose())
      if (w.outerwin != null) w.outerwin.dispose()
    }
    tradeWindow.window.dispose()
    onExit()
  }
}
