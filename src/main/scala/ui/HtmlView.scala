/*
 * Renders an HTML string inside a padded component using a Swing BasicHTML view, and turns anchors
 * into clickable links. setHtmlText strips inline styles and font tags, adds a link-colour style
 * block, and builds the view. onChangeStyle rebuilds the view from the kept source. Mouse moves
 * and clicks search the view tree at the scrolled position for a leaf with an href, then switch
 * the cursor or open the URL in the desktop browser.
 */
package ui

import javax.swing.plaf.basic.BasicHTML
import javax.swing.text.html.HTML
import javax.swing.text.{AttributeSet, View}
import java.awt.{Desktop, Rectangle, Shape}
import java.net.URL
import scala.util.Try

class HtmlView extends FontStyle {

  /**
   * When false, paint draws only the HTML and skips the inherited painting.
   */
  var isBorderPaint = true

  /**
   * Keeps the stripped markup without the injected style, so a style change can render it again
   * with a fresh link colour.
   */
  private var htmlSource: Option[String] = None
  private var htmlView: Option[View] = None

  /**
   * Gives an empty string when no link_color style is set, and withStyle then leaves the markup
   * unchanged.
   */
  private def getStyle = {
    Option(style('link_color, null)).map { color =>
      s"""
         |<style>
         |a {
         |  color: #$color;
         |}
         |</style>
         |""".stripMargin
    }.getOrElse("")
  }

  private val headTag = """(?i)<head(\s[^>]*)?>""".r

  private val htmlTag = """(?i)<html(\s[^>]*)?>""".r

  /**
   * Puts the style block right after an opening head tag if one exists, otherwise in a new head
   * after the html tag, otherwise wraps everything; for example "<p>x</p>" becomes
   * "<html><head>style</head><body><p>x</p></body></html>".
   */
  private def withStyle(html: String): String = {
    val style = getStyle
    if (style.isEmpty) {
      html
    } else {
      this.headTag.findFirstMatchIn(html) match {
        case Some(m) => html.patch(m.end, style, 0)
        case _ =>
          this.htmlTag.findFirstMatchIn(html) match {
            case Some(m) => html.patch(m.end, s"<head>${style}</head>", 0)
            case _ => s"<html><head>$style</head><body>$html</body></html>"
          }
      }
    }
  }

  def setHtmlText(html: String): Unit = {
    // drop inline styles and font tags so the component's own font and colour apply
    val removed = """(?i)(\s(style=".+?")|\s(style='.+?')|<font\s?(.+?)>|</font>)""".r.replaceAllIn(html, "")
    tool.swing.setFont(font.font)
    tool.swing.setForeground(color)
    htmlView = Some(BasicHTML.createHTMLView(tool.swing, withStyle(removed)))
    htmlSource = Some(removed)
  }

  /**
   * Rebuilds only when both a view and its source exist, that is, after setHtmlText has run.
   */
  override def onChangeStyle() = {
    super.onChangeStyle()
    for {
      _ <- htmlView
      h <- htmlSource
    } {
      tool.swing.setFont(font.font)
      tool.swing.setForeground(color)
      htmlView = Some(BasicHTML.createHTMLView(tool.swing, withStyle(h)))
    }
  }

  /**
   * Paint and hit testing share this content rectangle, so link areas line up with what is drawn.
   */
  private def viewRect: Rectangle = new Rectangle(
    padding.left,
    padding.top,
    client.w - padding.left_right,
    client.h - padding.top_bottom
  )

  /**
   * A relative href makes new URL throw, so it gives None, as do non-leaf elements and leaves
   * without an A attribute.
   */
  private def getHyperLink(view: View): Option[URL] = {
    for {
      elem <- Option(view.getElement)
      if elem.isLeaf
      attr <- Option(elem.getAttributes.getAttribute(HTML.Tag.A).asInstanceOf[AttributeSet])
      href <- Option(attr.getAttribute(HTML.Attribute.HREF).asInstanceOf[String])
      url <- Try(new URL(href)).toOption
    } yield url
  }

  /**
   * Adds the scroll offsets so the point is in content coordinates, not visible ones.
   */
  private def mousePos(e: MouseEvent) = {
    val (mouseX, mouseY) = e.posOnLocal(this)
    (mouseX + scrollLeft, mouseY + scrollTop)
  }

  private def findHyperLink(pos: (Int, Int)): Option[URL] = {
    // Descends through the child under the point, using that child's allocation, until a link
    // turns up or getViewIndex returns -1.
    def findChild(view: View, allocate: Shape): Option[URL] = {
      val viewIndex = view.getViewIndex(pos._1, pos._2, allocate)
      if (viewIndex == -1) None else {
        val child = view.getView(viewIndex)
        getHyperLink(child) match {
          case None => findChild(child, view.getChildAllocation(viewIndex, allocate))
          case hyperLink => hyperLink
        }
      }
    }

    htmlView.flatMap { view =>
      // Tries each top-level child with the whole content rectangle and keeps the first link
      // found.
      Iterator.tabulate(view.getViewCount)(view.getView).collectFirst(Function.unlift { child =>
        findChild(child, viewRect)
      })
    }
  }

  override def onMouseMoved(e: MouseEvent): Unit = {
    if (findHyperLink(mousePos(e)).isDefined) {
      tool.setCursor(Cursor.Hand)
    } else {
      tool.setCursor(Cursor.Default)
    }
  }

  override def paint(g: UI.Graph) = {
    if (isBorderPaint) {
      super.paint(g)
    }
    htmlView.foreach(_.paint(g.sg, viewRect))
  }

  // Reports the minimum spans plus padding, or padding alone before any HTML is set.
  onMeasure = { () =>
    htmlView match {
      case Some(view) => (
        padding.left_right + view.getMinimumSpan(View.X_AXIS).toInt,
        padding.top_bottom + view.getMinimumSpan(View.Y_AXIS).toInt
      )
      case _ => (padding.left_right, padding.top_bottom)
    }
  }

  onClick { event =>
    val e = event.detail.asInstanceOf[MouseEvent]
    findHyperLink(mousePos(e)).foreach(url => Desktop.getDesktop.browse(url.toURI))
  }

}
