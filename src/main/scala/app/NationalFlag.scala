package app

import raptor.CP
import ui.{Compo, Rolloverable, Size, UI}

/**
 * The two national flags of a currency pair: the base currency's flag at the top left, the quote
 * currency's flag overlapping it towards the bottom right. Images are the pair's flag ids
 * (flag_usd, ...).
 */
class NationalFlag extends Compo with Rolloverable {
  isNeedPaint = true
  var cp: CP = _

  onMeasure = () => (NationalFlag.imagesSize.w + padding.left_right, NationalFlag.imagesSize.h + padding.top_bottom)

  override def paint(g: UI.Graph): Unit = {
    super.paint(g)
    paintWithPos(g, padding.left, padding.top, NationalFlag.imagesSize.w, NationalFlag.imagesSize.h)
  }

  /** Draws the flags at x, centred vertically in y..y+h. */
  def paintWithPos(g: UI.Graph, x: Int, y: Int, w: Int, h: Int): Unit = if (cp != null) {
    val (base, quote) = cp.nationalFlag
    val top = y + (h - NationalFlag.imagesSize.h) / 2
    if (base.name.nonEmpty) g.draw(Images(base), x, top)
    if (quote.name.nonEmpty) g.draw(Images(quote), x + NationalFlag.quoteDx, top + NationalFlag.quoteDy)
  }
}

object NationalFlag {
  private val flagW = 16
  private val flagH = 11
  private val quoteDx = 9
  private val quoteDy = 5
  val imagesSize: Size = Size(flagW + quoteDx, flagH + quoteDy)
}
