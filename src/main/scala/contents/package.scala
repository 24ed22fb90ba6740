import scala.collection.mutable

import app.{CPSetting, CPSettingHelper}
import raptor.{CP, ROrderType, RStraddle}
import ui.UITool

/**
 * Helpers that screens of this package call unqualified: the part id type and grid layout of the
 * quick-order layout editor, and the defaults of the new-order parameters (OpenOrder.createParam*).
 */
package object contents {

  /** A part of the custom quick-order layout. */
  type PartsIdVal = CustomOrderPartsId.Value

  /**
   * Lays the right grid's cells out row by row, xMax cells a row (the order getCompoPosition reads
   * back), each cell as large as the largest measured cell and at least RightGridView.itemSize.
   */
  def layoutAction(v: CustomOrderScreenEdit.RightGridView): () => Unit = () => {
    val (cw, ch) = cellSize(v)
    v.children.zipWithIndex.foreach { case (c, i) =>
      c.doLayoutWith(cw, ch)
      c.offset(v.padding.left + (i % v.max_view_column) * (cw + v.gapW),
        v.padding.top + (i / v.max_view_column) * (ch + v.gapH))
    }
  }

  /** Size of the right grid: xMax columns and as many rows as its cells fill. */
  def measureAction(v: CustomOrderScreenEdit.RightGridView): () => (Int, Int) = () => {
    val (cw, ch) = cellSize(v)
    val cols = v.max_view_column
    val rows = math.max(1, (v.children.size + cols - 1) / cols)
    (cols * cw + (cols - 1) * v.gapW + v.padding.left_right,
      rows * ch + (rows - 1) * v.gapH + v.padding.top_bottom)
  }

  private def cellSize(v: CustomOrderScreenEdit.RightGridView): (Int, Int) = {
    val base = CustomOrderScreenEdit.RightGridView.itemSize
    v.children.foldLeft((base.w, base.h)) { case ((w, h), c) =>
      c.doMeasure()
      (w max c.scroll.w, h max c.scroll.h)
    }
  }

  // ---- defaults of the new-order window parameters (used by object OpenOrder)

  /** The pair chosen as default in the options. */
  def defaultCp(tool: UITool): CP = tool.raptor.cpMap(tool.appSetting.getDefaultCPCode)

  /** The lot set for the pair in the per-pair settings, if any. */
  def defaultLotFor(s: CPSetting): Option[Long] = s.lot.map(_.toLong)

  /** The straddle chosen as default in the options. */
  def defaultStraddle(tool: UITool): RStraddle = tool.appSetting.getDefaultStraddle

  /** Lot used when neither the caller nor the pair setting gives one. */
  val defaultLot: Long = 1L

  /** Order type written for a leg whose type the click log left empty. */
  val defaultOrderType: String = ROrderType.NARI.name

  /** Order type code of the click log -> the order-type name the order form's param holds. */
  def orderTypeOf(code: Int): String = Option(ROrderType.getByCode(code)).map(_.name).getOrElse(defaultOrderType)

  /** Puts the close legs (ClosePipsModel.createClosePipsParam: pip1/otype1, pip2/otype2, trail2) into the param, as OpenOrder.onInit reads them. */
  def putPips(p: mutable.Map[String, Any], closePips: Map[String, Any]): Unit =
    p += ("closePips" -> closePips)
}
