package contents

import java.awt.BasicStroke
import java.awt.Color

import ui._
import ui.UI._

object CustomOrderScreenEdit {

  class EmptyItem extends FullStyle {
    styleId = Symbol("customOrderEmptyItem")

    val lblMsg = "ここにドラッグ＆ドロップ"
    val dropImage = new ImageCompo(Symbol("drag_and_drop"), Symbol("drag_and_drop"))
    dropImage.z = 1000
    dropImage.isVisible = true

    padding(10, 10, 10, 10)

    append(dropImage)

    override def paint(g:Graph): Unit = {
      val x = 0
      val y = 0
      val w = client.w
      val h = client.h
      g.sg.setColor(getBgColor)
      // The fill is inset by one pixel so the background does not paint over the border pixels.
      g.sg.fillRect(1, 1, client.w - 2, client.h - 2)

      // 枠線 (Dash)
      val defaultStroke = g.g2.getStroke
      val dash = Array[Float](3, 3)
      val dashStroke = new BasicStroke(
        1F,
        BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_BEVEL,
        10F,
        dash,
        0F
      )

      g.sg.setColor(getBorderColor)
      g.g2.setStroke(dashStroke)
      g.sg.drawRect(0,0, client.w - 1, client.h - 1)
      // drawRect covers width+1 by height+1 pixels, so w-1 and h-1 keep the dashed border inside
      // the component.
      g.g2.setStroke(defaultStroke)

      // メッセージ
      g.sg.setColor(getTextColor) // 文字色
      g.sg.setFont(font.font)
      val sw = g.sg.getFontMetrics.stringWidth(lblMsg)
      val sh = g.sg.getFontMetrics.getHeight
      UI.antiOn(g.g2)
      // This centers the message horizontally, e.g. client.w 200 and sw 100 give x = 50.
      g.sg.drawString(lblMsg, client.w/2 - sw/2, padding.top + client.h/2 + 8)
    }

    onMeasure = () => {
      (editPartsWidth + padding.left_right, 100)
    }

    onLayout = () => {
      dropImage.doMeasure()
      dropImage.doLayout()
      dropImage.offset(
        client.w / 2 - dropImage.client.w/2,
        padding.top + client.h/2 - (dropImage.client.h + 9 + 24)/2 - 2)
    }
  }

  class RightGridView extends Compo {
    val max_view_column = CustomOrderLayoutSetting.xMax    // UIとしての最大カラム数
    val gapH = 4
    val gapW = 4

    padding(6, 6, 6, 6)

    onLayout = layoutAction(this)
    onMeasure = measureAction(this)
  }
  object RightGridView {
    val itemSize = Size(editPartsWidth, 100)
  }

  // ドラッグ中を表す画像
  class DraggingSymbol extends Paintable {
    override def paint(g:Graph): Unit = {
      super.paint(g)
      // Alpha 128 makes the overlay half-transparent black.
      g.color = new Color(0x00, 0x00, 0x00, 128)
      g.sg.fillRect(0, 0, client.w, client.h)
      g.color = Color.green
      g.sg.drawRect(0, 0, client.w - 1, client.h - 1)
    }
  }
}
