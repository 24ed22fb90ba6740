/*
 * Gathers static Swing and AWT helpers for placing windows and popups on screens, drawing aligned
 * text and icons with "..." truncation, and scheduling work with Swing timers and the event
 * thread. Screen queries go through getAllScreenDeviceBounds, which pairs each raster screen's
 * bounds with its usable area after taskbar insets. drawTextSanten asks santenCounter how many
 * characters fit before drawing. Graph wraps a Graphics as a painting context whose create and
 * restore calls must be paired.
 */
package ui

import java.awt.event.{ActionEvent, ActionListener}
import java.awt.image.ImageObserver
import java.awt.{AlphaComposite, BasicStroke, Color, Composite, Desktop, Font, Graphics, Graphics2D, GraphicsDevice, GraphicsEnvironment, Image, Insets, MouseInfo, Point, Rectangle, RenderingHints, Toolkit}
import java.net.URI
import javax.swing.{JComponent, SwingUtilities, Timer}

import app.{DPIManager, DefaultLayoutSetting, FontInfo, Icon}
import ui.Style._
import util.{Log, Vector2}

import scala.collection.mutable.ListBuffer

object UI {

  def openBrowser(uri: URI) = {
    Log.dev("Browser", uri)
    Desktop.getDesktop.browse(uri)
  }

  /**
   * Coalesces bursts of calls: the first call arms a one-shot Swing timer, later calls only
   * replace the stored argument, and when the timer fires f runs once with the latest one and the
   * gate reopens. With delay 100 and calls a, b, c inside 100 ms, only f(c) runs.
   */
  def throttle[T](delayTime: Int, f: T => Unit): T => Unit = {
    var cnt = 0
    var lastOpt = Option.empty[T]
    (a: T) => {
      lastOpt = Some(a)
      if (cnt == 0) {
        cnt += 1
        delay(delayTime) {
          cnt = 0
          f(lastOpt.get)
        }
      }
    }
  }

  /**
   * Clamps the popup's origin into the screen on each axis, pinning an oversized popup to the left
   * or top edge. Example: screen 0..1920, popup x 1800 width 300 ends at 2100, so x becomes 1620.
   */
  def adjustPosition(screen: Rect, popup: Rect): (Int, Int) = {
    val adjustX = {
      if (popup.w > screen.w) screen.left
      else {
        if (popup.left < screen.left) screen.left
        else if (popup.right > screen.right) screen.right - popup.w
        else popup.x
      }
    }
    val adjustY = {
      if (popup.h > screen.h) screen.top
      else {
        if (popup.top < screen.top) screen.top
        else if (popup.bottom > screen.bottom) screen.bottom - popup.h
        else popup.y
      }
    }
    (adjustX, adjustY)
  }

  def collectScreenRectByPoints(points: (Int, Int)*): List[Rect] = {
    // Yields one usable area per screen holding at least one point, so two points on the same
    // screen add it once.
    getAllScreenDeviceBounds() flatMap {
      case (screen, _, desktopRect) =>
        points.find(p => screen.contains(p._1, p._2)).map { p =>
          desktopRect
        }
    } toList
  }

  def nearestScreenRect(cx: Int, cy: Int): Option[Rect] = {
    getAllScreenDeviceBounds().map { case (screen, taskBar, desktopRect) =>
      (desktopRect.distance(cx, cy), desktopRect)
    }.sortBy(_._1).headOption.map(_._2)
  }

  def currentScreenRect(): Option[Rect] = {
    val mouse = MouseInfo.getPointerInfo.getLocation
    getAllScreenDeviceBounds().collectFirst { case (screen, taskBar, desktopRect) if screen.contains(mouse.x, mouse.y) => desktopRect}
  }

  def currentScreenRect(x: Int, y: Int): Option[Rect] = {
    getAllScreenDeviceBounds().collectFirst { case (screen, taskBar, desktopRect) if screen.contains(x, y) => desktopRect}
  }

  /**
   * Lists raster screens only, as (full bounds, taskbar insets, bounds shrunk by those insets);
   * the third element is the usable area the other helpers return.
   */
  def getAllScreenDeviceBounds(): Array[(Rectangle, Insets, Rect)] = {
    val kit = Toolkit.getDefaultToolkit
    GraphicsEnvironment.getLocalGraphicsEnvironment.getScreenDevices collect {
      case device if device.getType == GraphicsDevice.TYPE_RASTER_SCREEN =>
        val conf = device.getDefaultConfiguration
        val screen = conf.getBounds
        val taskBar = kit.getScreenInsets(conf)
        (screen, kit.getScreenInsets(conf), Rect(screen) sub Border(taskBar))
    }
  }

  def normalizeWindowRect(saveSize: Option[Rect], layoutSetting: DefaultLayoutSetting): Rect = {
    // A saved rect is kept only if its top-left or top-right corner lies on some screen; otherwise
    // a default size is centred. Example: a non-DESKTOP layout at defaultScale 1.5 asks for
    // 1920x1092 before clamping.
    saveSize.filter { a =>
      getAllScreenDeviceBounds().find { case (screen, _, _) =>
        screen.contains(a.x, a.y) || screen.contains(a.x + a.w, a.y)
      }.isDefined
    } match {
      case Some(a) => a
      case _ =>
        import raptor.RDefaultLayoutType._
        val (w, h) = {
          layoutSetting.getLayoutType match {
            case DESKTOP =>
              (1280, 960)
            case _ =>
              (1280, 728)
          }
        }
        computeWindowPositionForAppliStarting((w * DPIManager.defaultScale).toInt, (h * DPIManager.defaultScale).toInt)
    }
  }

  // Returns the rect unchanged if a screen contains it, else shifts it by the smallest offset that fits it into a screen.
  def correctWindowPosition(rect: Rect): Rect = {
    lazy val cache = ListBuffer.empty[Vector2]
    GraphicsEnvironment.getLocalGraphicsEnvironment.getScreenDevices.foreach { device =>
      val conf = device.getDefaultConfiguration
      val b = Rect(conf.getBounds)
      // The return inside the foreach closure exits correctWindowPosition itself, skipping the
      // remaining devices.
      if (b.contains(rect)) return rect
      var dx, dy = 0
      if (b.x > rect.x) dx = b.x - rect.x
      // Checked after the left edge, so when both tests hold this second offset overwrites dx; dy
      // follows the same order.
      if (b.x2 < rect.x2) dx = b.x2 - rect.x2
      if (b.y > rect.y) dy = b.y - rect.y
      if (b.y2 < rect.y2) dy = b.y2 - rect.y2
      cache.append(new Vector2(dx, dy))
    }
    // Takes the shortest offset across all screens, so the rect moves onto whichever screen needs
    // the least shift.
    val n = cache.minBy(_.norm)
    Rect(rect).trans(n.x.toInt, n.y.toInt)
  }

  def computeWindowPositionForAppliStarting(width: Int, height: Int): Rect = {
    val ge = GraphicsEnvironment.getLocalGraphicsEnvironment
    val maxSize = ge.getMaximumWindowBounds
    // Caps the size at the largest window bounds, then centres it. Example: 1920x1440 with a
    // 1920x1040 limit and centre (960,540) gives origin (0,20).
    val (w, h) = (width.min(maxSize.width), height.min(maxSize.height))
    val cp = ge.getCenterPoint
    Rect(cp.getX.toInt - w / 2, cp.getY.toInt - h / 2, w, h)
  }

  def convertToScreenPosition(base: Compo, x: Int, y: Int): (Int, Int) = {
    // Root-client coordinates are multiplied by the root component's scale, then Swing rewrites
    // the Point in place into screen coordinates.
    val (px, py) = base.convertToRootClient(x, y)
    val s = base.tool.swing.scale
    val p = new Point((px * s).toInt, (py * s).toInt)
    SwingUtilities.convertPointToScreen(p, base.tool.swing)
    (p.x, p.y)
  }

  def santenCounter(sg: Graphics, text: String, w: Int) = {
    val fm = sg.getFontMetrics
    var x = 0
    //文字列の描画可能位置を検出、はみ出たものはlistに含まれない。
    val posList = text.iterator.map(fm.charWidth).map(cw => {
      val a = x
      x += cw
      a + cw
    }).takeWhile(_ <= w).toList
    // Truncates only when some character did not fit; null tells drawTextSanten to draw the text
    // whole. Example: widths of 5, w 18 and a "..." width of 9 keep edges 5,10,15, drop 15 and 10
    // because adding 9 exceeds 18, and return (1,5).
    if (posList.length < text.length) {
      val santenW = fm.stringWidth(santen)
      val a = posList.reverse.dropWhile { rx => w < rx + santenW }
      //三点リーダ描画可能位置の文字IDXとそのX座標、1文字も表示できない場合、(0,0)
      (a.length, a.headOption.getOrElse(0))
    } else {
      null
    }
  }

  def drawTextSanten(sg: Graphics, text: String, x: Int, y: Int, w: Int, h: Int, halign: Int, valign: Int): Unit = {
    santenCounter(sg, text, w) match {
      case null =>
        drawText(sg, text, x, y, w, h, halign, valign)
      // BASELINE puts the baseline at the bottom of the box, as drawText does.
      case (cnt, rx) =>
        val fm = sg.getFontMetrics
        val ty = valign match {
          case TOP => y + fm.getAscent
          case BOTTOM => y + h - fm.getDescent
          case BASELINE => y + h
          case CENTER => y + (h - (fm.getAscent + fm.getDescent)) / 2 + fm.getAscent
          case _ => y
        }
        // Draws the first cnt characters, then the ellipsis starting at their right edge.
        sg.drawChars(text.toCharArray, 0, cnt, x, ty)
        sg.drawString(santen, x + rx, ty)
    }
  }

  val santen = "..."

  def drawChars(sg: Graphics, it: Iterator[Char], x: Int, y: Int, w: Int, h: Int, valign: Int): Unit = {
    val fm = sg.getFontMetrics
    val ty = valign match {
      case TOP => y + fm.getAscent
      case BOTTOM => y + h - fm.getDescent
      case CENTER => y + (h - (fm.getAscent + fm.getDescent)) / 2 + fm.getAscent
      case _ => y
    }
    var tx = x
    var zw = w
    // The width test comes before drawing, so the character that crosses w is still drawn.
    while (it.hasNext && zw > 0) {
      val c = it.next
      val cw = fm.charWidth(c)
      sg.drawChars(Array(c), 0, 1, tx, ty)
      tx += cw
      zw -= cw
    }

  }

  def drawText(sg: Graphics, text: String, x: Int, y: Int, w: Int, h: Int, halign: Int, valign: Int): Unit = {
    val fm = sg.getFontMetrics
    val tx = halign match {
      case LEFT => x
      case RIGHT => x + w - fm.stringWidth(text)
      case CENTER => x + (w - fm.stringWidth(text)) / 2
      case _ => x
    }
    val ty = valign match {
      case TOP => y + fm.getAscent
      case BOTTOM => y + h - fm.getDescent
      case BASELINE => y + h
      // Centres the ascent-plus-descent band in the box. Example: y 0, h 20, ascent 12, descent 4
      // give baseline 14.
      case CENTER => y + (h - (fm.getAscent + fm.getDescent)) / 2 + fm.getAscent
      case _ => y
    }
    sg.drawString(text, tx, ty)
  }

  /**
   * Returning true asks AWT to keep sending updates for images still loading.
   */
  private val imageObserver = new ImageObserver {
    override def imageUpdate(img: Image, infoflags: Int, x: Int, y: Int, width: Int, height: Int): Boolean = true
  }

  def drawIconStretch(swing: JComponent, sg: Graphics, img: Icon, x: Int, y: Int, w: Int, h: Int): Unit = {
    sg.drawImage(img.getImage, x, y, w, h, imageObserver)
  }

  def drawIcon(swing: JComponent, sg: Graphics, img: javax.swing.Icon, x: Int, y: Int, w: Int, h: Int, halign: Int, valign: Int): Unit = {
    val tx = halign match {
      case LEFT => x
      case RIGHT => x + w - img.getIconWidth
      case CENTER => x + (w - img.getIconWidth) / 2
      case _ => x
    }
    val ty = valign match {
      case TOP => y
      case BOTTOM => y + h - img.getIconHeight
      case CENTER => y + (h - img.getIconHeight) / 2
      case _ => y
    }

    img.paintIcon(swing, sg, tx, ty)
  }

  def createTransparentComposite(f: Float) = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f)

  class Graph(var sg: Graphics, val swing: JComponent) {

    /**
     * Holds the outer Graphics objects pushed by create; each restore pops one, so calls must be
     * paired.
     */
    private lazy val gStack = collection.mutable.Stack.empty[Graphics]
    var g2 = sg.asInstanceOf[Graphics2D]

    var scale = 0d

    def antiOn() {
      UI.antiOn(g2)
    }

    def antiOff() {
      UI.antiOff(g2)
    }

    /**
     * Swaps in a child Graphics translated to x, y and clipped to w by h, keeping sg and g2 on the
     * same object.
     */
    def create(x: Int, y: Int, w: Int, h: Int) = {
      gStack.push(sg)
      sg = sg.create(x, y, w, h)
      g2 = sg.asInstanceOf[Graphics2D]
    }

    def restore() {
      sg.dispose()
      sg = gStack.pop
      g2 = sg.asInstanceOf[Graphics2D]
    }

    def color_=(c: Color) = sg.setColor(c)

    def color: Color = sg.getColor

    def font_=(f: FontInfo): Unit = {
      // Sets antialiasing for the whole context, so later shapes are affected too.
      if (f.anti) UI.antiOn(g2) else UI.antiOff(g2)
      sg.setFont(f.font)
    }

    def font: Font = sg.getFont

    /**
     * Being a def, the partial application binds whatever sg is current, including a child from
     * create.
     */
    def draw = drawText(sg, _: String, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int)

    def drawS = drawTextSanten(sg, _: String, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int)

    def draw(img: Icon, x: Int, y: Int, w: Int, h: Int, halign: Int, valign: Int): Unit = {
      drawIcon(swing, sg, img.img, x, y, w, h, halign, valign)
    }

    def draw(img: javax.swing.Icon, x: Int, y: Int, w: Int, h: Int, halign: Int, valign: Int): Unit = {
      drawIcon(swing, sg, img, x, y, w, h, halign, valign)
    }

    def draw(img: Icon, x: Int, y: Int) =
      img.img.paintIcon(swing, sg, x, y)

    def draw(img: javax.swing.Icon, x: Int, y: Int) =
      img.paintIcon(swing, sg, x, y)

    def fillRoundRect(x: Int, y: Int, w: Int, h: Int, r: Int = 8) {
      antiOn()
      g2.fillRoundRect(x, y, w, h, r, r)
      antiOff()
    }

    def drawRoundRect(x: Int, y: Int, w: Int, h: Int, r: Int = 8): Unit = {
      antiOn()
      // Shrinks by one pixel because the outline reaches one pixel beyond the given width and
      // height, which keeps it inside w by h.
      g2.drawRoundRect(x, y, w - 1, h - 1, r, r)
      antiOff()
    }

    def lineStroke(w: Float): Unit = g2.setStroke(new BasicStroke(w))

    /**
     * A one-pixel fill in the current colour, so lineStroke does not affect it.
     */
    def drawLineV(x: Int, y: Int, h: Int) = g2.fillRect(x, y, 1, h)

    def drawLineH(x: Int, y: Int, w: Int) = g2.fillRect(x, y, w, 1)

    /**
     * Paints at half opacity and restores the earlier composite in finally, even when doPaint
     * throws.
     */
    def transparent(doPaint: Graph => Unit) = {
      val old = g2.getComposite
      try {
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f))
        doPaint(this)
      } finally {
        g2.setComposite(old)
      }
    }

    def setComposite(c: Composite): Composite = {
      val old = g2.getComposite
      g2.setComposite(c)
      old
    }

  }

  def antiOn(g: Graphics2D) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
  }

  def antiOff(g: Graphics2D) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF)
  }

  /**
   * Visits the tree depth-first in pre-order, the root at level 0.
   */
  def loop(component: Compo, level: Int = 0, f: (Compo, Int) => Unit) {
    f(component, level)
    for (c <- component.children) {
      loop(c, level + 1, f)
    }
  }

  def repeat(milli: Int)(fun: Timer => Unit): Timer = {
    // Declared before construction so the listener can reach its own timer, for example to stop
    // it.
    var t: Timer = null
    t = new Timer(milli, new ActionListener {
      def actionPerformed(e: ActionEvent) = {
        fun(t)
      }
    })
    t.setRepeats(true)
    t.start()
    t
  }

  def delay(milli: Int)(fun: => Unit): Timer = {
    val t = new Timer(milli, new ActionListener {
      def actionPerformed(e: ActionEvent) = fun
    })
    t.setRepeats(false)
    t.start()
    t
  }

  def runOnUIAndWait(f: => Unit) {
    // Blocks until the body has run on the event thread; invokeAndWait throws when called from
    // that thread itself.
    SwingUtilities.invokeAndWait(new Runnable {
      def run() = f
    })
  }

  def runOnUI(fun: => Unit) {
    SwingUtilities.invokeLater(new Runnable {
      def run() = fun
    })
  }

}
