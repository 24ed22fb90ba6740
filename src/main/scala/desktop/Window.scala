package desktop

import java.awt.datatransfer.DataFlavor
import java.awt.event.{WindowAdapter, WindowEvent}
import javax.swing.JDialog

import ui._
import ui.UI.Graph
import util.{Config, FileUtil, Log}

/** Extra button that a screen puts in its window header. */
class ExtendButton(_id: Symbol, text: String, styleId: Symbol)
  extends Button(_id, Attr('text -> text, 'focus -> false), styleId)

/** Holds one screen inside a window. content stays null until the screen is created. */
class ContentCon(val kind: String, var param: String) extends Compo {
  var content: Content = null

  def setContent(c: Content): Unit = {
    content = c
    append(c)
  }
  onMeasure = () => {
    if (content != null) content.doMeasure()
    if (content == null) WindowCon.defaultSize else WindowCon.sizeOf(content.scroll.w, content.scroll.h, kind)
  }
  /** Its layout entry: kind and screen param (JSON), read back by ContentCon.fromSave. */
  def toSave: Map[String, Any] = Map("kind" -> kind, "param" -> param)
  onLayout = () => if (content != null) {
    content.doLayoutWith(client.w, client.h)
    content.offset(0, 0)
  }
}

object ContentCon {
  /** What a window's title bar carries when its screen is dragged: the ContentCon itself. */
  val flavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + classOf[ContentCon].getName)
  def fromSave(m: collection.Map[String, Any]): ContentCon = new ContentCon(String.valueOf(m("kind")), String.valueOf(m.getOrElse("param", "{}")))
}

/** Area of a window that holds ContentCons, one under the other; a screen dragged from another window docks here. */
class ContentSection extends Compo with DropReceiver {
  dropFlavors = Array(ContentCon.flavor)
  def cons: Seq[ContentCon] = children.collect { case c: ContentCon => c }.toSeq
  def importData(flavor: DataFlavor, data: AnyRef, p: java.awt.Point): Unit = data match {
    case c: ContentCon if c.parent ne this => Content.windowConOf(this).foreach(_.dock(c))
    case _ =>
  }
  onMeasure = () => {
    children.foreach(_.doMeasure())
    if (isNoChild) (10, 10) else (children.map(_.scroll.w).max, children.map(_.scroll.h).sum)
  }
  onLayout = () => {
    // Each screen takes its measured height; the last one takes the rest.
    val cs = children.toSeq
    var y = 0
    for (c <- cs) {
      val h = if (c eq cs.last) client.h - y else c.scroll.h
      c.doLayoutWith(client.w, h)
      c.offset(0, y)
      y += h
    }
  }
}

/** Splits one window into ContentSections; here one section that fills the window. */
class DividedLayout(val winCon: WindowCon) extends Compo {
  val section = new ContentSection
  append(section)
  def isClockOnly: Boolean = section.cons.nonEmpty && section.cons.forall(_.kind == "clock")
  onMeasure = () => {
    section.doMeasure()
    (section.scroll.w + padding.left_right, section.scroll.h + padding.top_bottom)
  }
  onLayout = () => {
    section.doLayoutWith(client.w - padding.left_right, client.h - padding.top_bottom)
    section.offset(padding.left, padding.top)
  }
}

/**
 * Root compo of one window, drawn like a ui.DialogBox (style 'dialogbox): a title bar with the
 * screen's title at the left and the screen's extra buttons, the gear and the × at the right, then
 * the layout inside a thin frame. Dragging the title bar moves the window; dragging the right or
 * bottom frame resizes it (not a fit-mode window, whose size is the screen's). Dragging the title
 * bar with Ctrl held carries the window's screen to another window (ContentSection.importData).
 */
class WindowBase(val winCon: WindowCon) extends StyleCompo with FontStyle with PopupRoot with DragSender with FocusRoot {
  styleId = 'dialogbox
  dragFlavors = Array(ContentCon.flavor)
  def getDragData(flavor: DataFlavor): AnyRef = winCon.con
  padding(4, 0, 4, 4)
  val header = Layout.createHorizontal(6)
  header.padding(4, 2, 4, 2)
  val gear = new Button('gear, Attr('text -> "設定", 'focus -> false), 'sbutton)
  val closeBtn = new Button('close, Attr('text -> "×", 'focus -> false), 'sbutton)
  closeBtn.onClick { _ => winCon.close() }
  val divided = new DividedLayout(winCon)
  append(header)
  append(divided)

  def windowRect: Rect = Rect(winCon.outerwin.getBounds)
  /** Work area of the screen the window is on. */
  def desktopRect: Rect = {
    val b = winCon.outerwin.getBounds
    UI.currentScreenRect(b.x, b.y).getOrElse(Rect(0, 0, 1280, 960))
  }
  def moveWindowPosition(x: Int, y: Int): Unit = winCon.outerwin.setLocation(x, y)

  def headerHeight = header.scroll.h max (fm.height + 8)

  private def title = if (winCon.content == null) "" else winCon.content.title

  /** Size of the whole window around a screen of cw x ch; at least as wide as the title and the header items. */
  def sizeFor(cw: Int, ch: Int): (Int, Int) =
    ((cw + padding.left_right) max (tool.stringWidth(fm, title) + header.scroll.w + 20), ch + headerHeight + padding.bottom)

  onMeasure = () => {
    header.doMeasure()
    divided.doMeasure()
    sizeFor(divided.scroll.w, divided.scroll.h)
  }
  onLayout = () => {
    // Header items sit at the right end of the title bar.
    header.doMeasure()
    header.doLayoutWith(header.scroll.w, headerHeight)
    header.offset(client.w - header.scroll.w, 0)
    divided.doLayoutWith(client.w - padding.left_right, client.h - headerHeight - padding.bottom)
    divided.offset(padding.left, headerHeight)
  }

  override def paint(g: Graph): Unit = {
    super.paint(g)
    g.font = font
    g.color = style.asColor('title_color, color)
    g.draw(title, 8, 0, client.w - header.scroll.w - 12, headerHeight, Style.LEFT, Style.CENTER)
    g.color = style.asColor('divider, border)
    g.drawLineH(0, headerHeight - 1, client.w)
  }

  onPressD { (_, me) =>
    val (x, y) = me.posOnLocal(this)
    val win = winCon.outerwin
    if (win != null) {
      val b = win.getBounds
      val rw = !winCon.isFitMode && x >= client.w - padding.right
      val rh = !winCon.isFitMode && y >= client.h - padding.bottom
      if (y < headerHeight && me.src.isControlDown) dragTracer = new DragTracer {
        def onStart(): Unit = startDrag(me)
        def onDrag(dx: Int, dy: Int): Unit = {}
        def onExit(): Unit = {}
      }
      else if (rw || rh || y < headerHeight) dragTracer = new DragTracer {
        def onStart(): Unit = {}
        def onDrag(dx: Int, dy: Int): Unit =
          if (rw || rh) win.setSize(if (rw) (b.width + dx) max 120 else b.width, if (rh) (b.height + dy) max 80 else b.height)
          else win.setLocation(b.x + dx, b.y + dy)
        def onExit(): Unit = {}
      }
    }
  }
}

/**
 * Controller of one window. Every window is an outer window (its own JDialog owned by the trade
 * window) holding one screen, con, whose title and buttons the title bar shows, and the screens
 * docked under it.
 */
class WindowCon(val desktop: Desktop, var con: ContentCon, var style: Int = Desktop.WStyleOUTER) extends Log {
  logTitle = "WindowCon"
  var cpSyncMode = 0
  var outerwin: JDialog = null
  val base = new WindowBase(this)
  def mdiwin: WindowBase = base
  var tool: UITool = null
  /** Screen rectangle, kept while the window is hidden and saved with the layout. */
  var rect: Rect = null

  base.divided.section.append(con)

  def content: Content = con.content
  def cons: Seq[ContentCon] = base.divided.section.cons
  def contents: Seq[Content] = cons.flatMap(c => Option(c.content))

  def isOpen = outerwin != null

  /** Creates the OS window (once) and the screen (once), and shows it. */
  def show(dm: DesktopManager): Unit = {
    if (outerwin == null) {
      outerwin = new JDialog(dm.tradeWindow.window)
      outerwin.setUndecorated(true)
      outerwin.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE)
      tool = UITool(base, dm.rootTool)
      outerwin.add(tool.swing)
      outerwin.addWindowListener(new WindowAdapter {
        override def windowClosing(e: WindowEvent): Unit = close()
      })
      outerwin.addComponentListener(new java.awt.event.ComponentAdapter {
        override def componentMoved(e: java.awt.event.ComponentEvent): Unit = if (outerwin.isVisible) rect = Rect(outerwin.getBounds)
        override def componentResized(e: java.awt.event.ComponentEvent): Unit = if (outerwin.isVisible) rect = Rect(outerwin.getBounds)
      })
      if (rect != null) outerwin.setLocation(rect.x, rect.y) // the native window is made at its saved place
      outerwin.pack()
      for (c <- cons if c.content == null) ContentRegistry.create(c.kind, c.param).foreach(c.setContent)
      val c = con.content
      if (c == null) {
        close()
        return
      } else {
        base.gear.onClick { _ => Gear.open(this) }
        fillHeader()
        contents.foreach(_.doResume())
      }
      updateTitle()
      outerwin.setResizable(!isFitMode)
      sizeWindow()
      if (rect != null) outerwin.setLocation(rect.x, rect.y) else { val (x, y) = dm.cascadePosition(); outerwin.setLocation(x, y) }
      if (rect != null && !isFitMode) outerwin.setSize(rect.w, rect.h)
      outerwin.setVisible(true)
    } else {
      outerwin.setVisible(true)
      contents.foreach(_.doResume())
    }
    base.revalidate()
  }

  /** The title bar's buttons: con's extra button, the gear (unless con has no settings) and the ×. */
  private def fillHeader(): Unit = {
    base.header.children.foreach(base.header.remove)
    val ext = content.getExtendButton()
    if (ext != null) base.header.append(ext)
    if (!content.isInstanceOf[NoSettinger]) base.header.append(base.gear)
    base.header.append(base.closeBtn)
  }

  /** Moves c, dragged from another window, under this window's screens; the window it leaves closes if emptied. */
  def dock(c: ContentCon): Unit = Content.windowConOf(c).foreach { from =>
    c.removeMe()
    base.divided.section.append(c)
    if (from.cons.isEmpty) from.close()
    else if (from.con eq c) {
      from.con = from.cons.head
      from.fillHeader()
      from.updateTitle()
      from.sizeWindow()
    } else from.sizeWindow()
    sizeWindow()
    base.revalidate()
  }

  /** Hides the window (its desktop is no longer shown); the screen is paused. */
  def hide(): Unit = if (outerwin != null) {
    contents.foreach(_.doPause())
    outerwin.setVisible(false)
  }

  def isFitMode = content.isInstanceOf[FitModeContent]

  private def sizeWindow(): Unit = {
    base.doMeasure()
    val (w, h) = content match {
      case f: FitModeContent if cons.size == 1 => val (fw, fh) = f.fitSize; base.sizeFor(fw, fh)
      case _ => (base.scroll.w, base.scroll.h)
    }
    val s = tool.swing.scale
    val d = new java.awt.Dimension((w * s).toInt, (h * s).toInt)
    // Packing lays the content out again, which may ask for the size again: only a new size packs.
    if (!tool.swing.isPreferredSizeSet || tool.swing.getPreferredSize != d) {
      tool.swing.setPreferredSize(d)
      outerwin.pack()
    }
  }

  def updateTitle(): Unit = if (outerwin != null && content != null) {
    outerwin.setTitle(content.title)
    base.repaint()
  }

  def setScale(s: Double): Unit = if (tool != null && tool.swing.scale != s) {
    tool.swing.scale = s
    sizeWindow()
    tool.swing.revalidate() // the root is laid out again in the new units
    base.revalidate()
  }

  def updateContentFitMode(): Unit = if (outerwin != null && isFitMode) sizeWindow()

  def toFront(): Unit = if (outerwin != null) outerwin.toFront()

  /** Final close: the screen is disposed and the window leaves its desktop. */
  def close(): Unit = {
    contents.foreach(_.doDispose())
    if (outerwin != null) {
      outerwin.dispose()
      tool.swing.dispose()
      outerwin = null
    }
    desktop.windows -= this
  }

  /** Layout entry: kind, screen param (JSON), the screens docked under it and the window rectangle. */
  def toSave: Map[String, Any] = {
    for (c <- cons if c.content != null) c.param = c.content.getSaveParamAsJSON()
    val r = if (rect != null) rect else if (outerwin != null) Rect(outerwin.getBounds) else null
    con.toSave ++
      (if (cons.size > 1) Map("docked" -> cons.tail.map(_.toSave)) else Map.empty) ++
      (if (r != null) Map("x" -> r.x, "y" -> r.y, "w" -> r.w, "h" -> r.h) else Map.empty)
  }

  /** A PNG of the window in FileUtil.supportDir, named with the screen's capture prefix. */
  def saveCapture(): java.io.File = {
    val sw = tool.swing
    val img = new java.awt.image.BufferedImage(sw.getWidth max 1, sw.getHeight max 1, java.awt.image.BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    sw.paint(g)
    g.dispose()
    val name = s"${content.capturePrefix}_${new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date)}.png"
    val f = FileUtil.getPathInFolder(FileUtil.supportDir, name)
    javax.imageio.ImageIO.write(img, "png", f)
    f
  }
}

object WindowCon {
  /** Window size of a screen whose onMeasure gives none: the size most screens measure (OrderHistory, MoneyInOut, ...). */
  val defaultSize = (400, 250)

  /** Window sizes of screens that measure none but need more than the default: 決済注文 shows its position table above its order form. */
  val kindSizes = Map("closeorder" -> (520, 640), "changecloseorder" -> (520, 640))

  /** A screen's window takes its measured size; a side of 10 or less (Compo's own (10,10), CloseOrder's (0,0)) is unset and takes the kind's size or the default. */
  def sizeOf(w: Int, h: Int, kind: String = ""): (Int, Int) = {
    val d = kindSizes.getOrElse(kind, defaultSize)
    (if (w > 10) w else d._1, if (h > 10) h else d._2)
  }
}

/** The gear popup: the screen's settings; OK applies them, the footer's capture and template items are handled here. */
object Gear {
  def open(w: WindowCon): Unit = {
    val c = w.content
    val ss = c.settingScreen
    if (ss == null) return
    ss.setParam(c.param)
    val pop = popupOf(ss)
    ss.footer.on('click) { e =>
      Option(e.target).map(_.id).foreach {
        case 'ok =>
          c.param ++= ss.getParam()
          c.applyParam(Content.PA_CLOSING_GEAR)
          pop.close()
        case 'sendCapture =>
          pop.close()
          val f = w.saveCapture()
          w.tool.toast(Toast.forMessage(s"キャプチャを保存しました: ${f.getName}"))
        case 'template =>
          pop.close()
          TemplateDialog.show(w)
        case _ =>
      }
    }
    w.base.showAsPulldown(w.base.gear, pop, Popupper.DownwardRight)
  }

  /** A popup holding a settings screen, sized to it. */
  def popupOf(ss: assist.SettingScreen): Popup = new Popup(new Compo with FocusRoot {
    append(ss)
    onMeasure = () => { ss.doMeasure(); (ss.scroll.w, ss.scroll.h) }
    onLayout = () => { ss.doLayoutWith(client.w, client.h); ss.offset(0, 0) }
  })
}
