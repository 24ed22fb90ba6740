/*
 * A mixin that switches a spin row between compact widths (90/80) and normal widths (110/110) for
 * any other mode, then revalidates so the new widths are measured.
 */
package orderform

/**
 * 注文フォーム項目の幅の型。SMALL はタイトルと値の幅を詰める。
 */
object FormItem {
  val LAYOUT_NORMAL = 0
  val LAYOUT_SMALL = 1
}

trait FormItem extends FormSpinItemLayout {
  def setLayoutMode(mode: Int): Unit = {
    mode match {
      case FormItem.LAYOUT_SMALL => titleWidth = 90; valueWidth = 80
      case _ => titleWidth = 110; valueWidth = 110
    }
    revalidate()
  }
}
