package app.design

import ui.{Compo, FullStyle}
import ui.UI.Graph

/**
 * Background and frame painters that a style stores under 'bgrender. The style table names them
 * ("round", ...); ColorTheme turns the name into the function through byName.
 */
object Designs {
  type BGRender = (Compo, Graph) => Unit
  type BGRenderEx = (Compo, Graph) => Unit
  type FrameRender = (Compo, Graph) => Unit

  /** Rounded button face in the compo's current background and border colours. */
  val round: BGRender = (c, g) => c match {
    case f: FullStyle =>
      val bg = f.getBgColor()
      val bd = f.getBorderColor()
      g.antiOn()
      if (bg != null) {
        g.color = bg
        g.g2.fillRoundRect(c.scrollLeft, c.scrollTop, c.client.w - 1, c.client.h - 1, 6, 6)
      }
      if (bd != null) {
        g.color = bd
        g.g2.drawRoundRect(c.scrollLeft, c.scrollTop, c.client.w - 1, c.client.h - 1, 6, 6)
      }
      g.antiOff()
    case _ =>
  }

  /** Underline frame of the active segment of a radio button row. */
  val underline: FrameRender = (c, g) => c match {
    case f: FullStyle =>
      val bd = f.getBorderColor()
      if (bd != null) {
        g.color = bd
        g.g2.fillRect(c.scrollLeft, c.scrollTop + c.client.h - 2, c.client.w, 2)
      }
    case _ =>
  }

  val byName: Map[String, (Compo, Graph) => Unit] = Map("round" -> round, "underline" -> underline)
}
