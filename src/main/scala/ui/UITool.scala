package ui

import java.awt.{Dialog, Window}
import javax.swing.{JDialog, SwingUtilities}

import scala.annotation.targetName
import scala.collection.mutable

import app.{AppSetting, CommentManager, FontInfo}
import desktop.{Content, DesktopManager, WindowCon}
import raptor.{MultiRaptorHandle, Web}
import util.{Json, Log, Looper}

/**
 * Context of one window: its SwingPanel and root compo (bs). The shared parts (raptor handle,
 * settings, desktop manager, ...) live in one Context that child tools take from their parent.
 */
class UITool private (val bs: Compo, val ctx: UITool.Context) {
  val swing = new SwingPanel(bs)
  private val metrics = mutable.HashMap.empty[java.awt.Font, FontMetrics]
  bs.attached(this)

  def raptor: _root_.raptor.Raptor = ctx.handle.raptor
  def appSetting: AppSetting = ctx.appSetting
  def desktopManager: DesktopManager = ctx.desktopManager
  def commentManager: CommentManager = ctx.commentManager
  def noticeDB: contents.NoticeDB = ctx.noticeDB
  def chartTechnicalLooper: Looper = ctx.chartTechnicalLooper
  def secureSetting: app.SecureSettingManager = raptor.secureSetting

  def windowAncestor: Window = SwingUtilities.getWindowAncestor(swing)

  def setCursor(c: java.awt.Cursor): Unit = swing.setCursor(c)

  def getFontMetrics(f: FontInfo): FontMetrics = metrics.getOrElseUpdate(f.font, new FontMetrics(swing, f.font))
  def stringWidth(fm: FontMetrics, s: String): Int = if (s == null) 0 else fm.fm.stringWidth(s)
  def stringWidth(f: FontInfo, s: String): Int = stringWidth(getFontMetrics(f), s)

  def getErrorMessage(e: Web.PostError): String = e match {
    case s: Web.PostServerError => s.message
    case x: Web.PostExceptionError => x.infoText()
    case _ => String.valueOf(e)
  }

  def showServerErrorMessage(msg: String): Unit = UI.runOnUI(DialogBox.showErrorMessage(this, msg))

  /** Shows the toast on the trade window (or on this window before it exists) and starts it. */
  def toast(t: Toast): Toast = {
    val host = if (ctx.toastHost != null) ctx.toastHost else bs
    host.append(t)
    t.start()
    host.revalidate()
    t
  }

  def doClick(c: Compo): Unit = c.fireEvent(Event.clickEvent(c, null))

  //---------------- dialogs ----------------
  /**
   * Shows the box alone in an undecorated modal window with a child tool. box.close(c) (or closing
   * the window) disposes it and calls onClose with the compo that closed it.
   */
  def showBox(box: DialogBox, onClose: (DialogBox, Compo) => Unit): Unit = {
    val dlg = new JDialog(windowAncestor, Dialog.ModalityType.DOCUMENT_MODAL)
    dlg.setUndecorated(true)
    dlg.setTitle(box.title)
    val child = UITool(box, this)
    child.swing.scale = swing.scale
    dlg.add(child.swing)
    dlg.addNotify() // displayable, so the box can take its font metrics; sized by the one pack below
    box.closeWindow = { () =>
      dlg.dispose()
      child.swing.dispose()
    }
    box.onClose = onClose
    dlg.addWindowListener(new java.awt.event.WindowAdapter {
      override def windowClosing(e: java.awt.event.WindowEvent): Unit = box.close(null)
    })
    box.doMeasure()
    box.doLayout() // some boxes (RiskRewardSettingDlg) measure from their children's laid-out client sizes
    box.doMeasure()
    val size = child.swing.scaled(box.scroll)
    child.swing.setPreferredSize(new java.awt.Dimension(size.w, size.h))
    dlg.pack()
    dlg.setLocationRelativeTo(windowAncestor)
    UI.runOnUI { dlg.setVisible(true) }
  }
  def showBox(box: DialogBox, onClose: () => Unit): Unit = showBox(box, (_: DialogBox, _: Compo) => onClose())
  @targetName("showBoxCurried")
  def showBox(box: DialogBox)(onClose: (DialogBox, Compo) => Unit): Unit = showBox(box, onClose)

  //---------------- desktop ----------------
  def openContents(kind: String, param: Map[String, Any]): Unit = // a Long (the order screens' lot) goes as a JSON number
    desktopManager.openContents(kind, Json.marshal(param.map { case (k, l: Long) => k -> l.toInt case kv => kv }))
  def closeContent(c: Content): Unit = getWindowControlerOpt(c).foreach(_.close())
  def getWindowControler(c: Content): WindowCon = getWindowControlerOpt(c).orNull
  def getWindowControlerOpt(c: Content): Option[WindowCon] = Content.windowConOf(c)
  def getContentOpt(c: Compo): Option[Content] = {
    var p = c
    while (p != null && !p.isInstanceOf[Content]) p = p.parent
    Option(p.asInstanceOf[Content])
  }

  /** Gets a one-time URL from the service (its full path) and opens it in the browser. */
  def openBrowserByOTS(service: String): Unit = {
    var url: String = null
    raptor.pull(new Web.Request(service, Map("sessionId" -> raptor.userInfoDto("sessionId")),
      { res => url = String.valueOf(res("oneTimeURL")) })).`then` { _ =>
      UI.runOnUI { UI.openBrowser(new java.net.URI(url)) }
    }.error {
      case e: Web.PostError => showServerErrorMessage(getErrorMessage(e))
      case e => Log.err("openBrowserByOTS", String.valueOf(e), e)
    }
  }
}

object UITool {
  /** What every window of the program shares. */
  class Context(val handle: MultiRaptorHandle, val appSetting: AppSetting) {
    var desktopManager: DesktopManager = _
    var toastHost: Compo = _
    val commentManager = new CommentManager
    val noticeDB = new contents.NoticeDB(handle.raptor)
    val chartTechnicalLooper = new Looper("ChartTechnical")
    chartTechnicalLooper.start()
  }

  def apply(root: Compo, ctx: Context): UITool = new UITool(root, ctx)
  def apply(root: Compo, parent: UITool): UITool = new UITool(root, parent.ctx)
}
