/*
 * Combines a toggle that shows or hides the crosshair with a dropdown arrow that pops up a mode
 * menu. Both report changes by firing events from this panel rather than changing the chart. The
 * toggle's state is read by the arrow and the panel so that the two halves paint one shared
 * border. Layout places each button at its fixed size with a 1px gap, and a divider is drawn at
 * the toggle's width.
 */
package chart

import ui._

/**
  * クロスライン表示切替とモード選択のコンボボタン
  */
class CrossLineComboButton(settingModel: SettingModel) extends FullStyle with Area51 {
  styleId = 'chart_toolbar_button

  val crossLineOnOffToggleBtn = new ChartImageToggleButton('chart_switch_crossline,expandWidth = 8) with Popupper {
    // The fixed size overrides the 30 by 22 used by the base button.
    onMeasure = () => {
      (28, 22)
    }
  }
  crossLineOnOffToggleBtn.setTooltipText("クロスライン表示/非表示")
  // Pressed while the crosshair shows; each press toggles it and tells the chart.
  crossLineOnOffToggleBtn.selected = true
  crossLineOnOffToggleBtn.onPress { _ =>
    crossLineOnOffToggleBtn.selected = !crossLineOnOffToggleBtn.selected
    // The event payload is the new state, so true means the crosshair is now visible.
    fireEvent(new Event('onChangeCrossLineVisible, this, crossLineOnOffToggleBtn.selected))
    repaint()
  }
  append(crossLineOnOffToggleBtn)

  val dropdownBtn = new ChartImageButton('cmn_dropdown_arrow, delta = -8, expandWidth = 8 ) with Popupper {
    // The narrow 10px arrow, with delta = -8 and expandWidth = 8, draws its rectangle under the
    // toggle's right edge.
    onMeasure = () => {
      (10, 22)
    }
    // トグルボタン選択中は枠を押下色で描く
    override def paint(g: Graph): Unit = {
      // 背景
      val x = padding.left
      val y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom
      g.color = getBgColor
      g.fillRoundRect(x + delta, y, w + expandWidth, h)
      // Uses the toggle's selected state for the border, so the arrow's outline matches the toggle
      // next to it.
      g.color = if (crossLineOnOffToggleBtn.selected) pressBorder else getBorderColor
      g.drawRoundRect(x + delta, y, w + expandWidth, h)

      // 画像
      val n = if (isPress) 1 // 押下
      else if (isRollover && isEnabled) 3 // ロールオーバ
      else if (!isEnabled) 2 // 無効
      else 0 // 通常
      launchImg(n).paintIcon(tool.swing, g.sg, x + (w - imgLen) / 2, y + (h - imgHeight) / 2)
    }
    onPress( _ => {
      // メニューを作成
      val m = new Menu()
      m.addSelectableItem(Symbol("crossline_normal"), "通常モード")
      m.addSelectableItem(Symbol("crossline_sync"), "同期モード")
      m.addSelectableItem(Symbol("crossline_off"), "隠す")
      // 選択項目にチェックを入れる
      m.children.collect{ case x: MenuItem => x }.foreach { x =>
        // Ticks the item whose id equals the stored crossLineType; if none matches, nothing is
        // ticked.
        if (x.id == settingModel.crossLineType) {
          x.isSelected = true
        }
      }

      // ポップアップし、選択された項目のIDをイベントで通知
      val pop = new Popup(m)
      m.onClick { e =>
        // Items with no id fire no event, but the popup still closes.
        Option(e.target.id).foreach( symbol => fireEvent(new Event('onChangeCrossLineSetting, this, symbol)))
        pop.close()
      }
      // Opens the menu below this arrow button.
      showAsPulldown(this, pop)
    })
  }

  dropdownBtn.setTooltipText("クロスラインモード変更")
  append(dropdownBtn)

  // 枠線描画のためマウスイベント発生時に全体再描画
  onAreaExited( e => {
    repaint()
  })
  onAreaEntered( e => {
    repaint()
  })

  /**
    * 子ボタンを横並びにしたサイズを計測
    */
  onMeasure = () => {
    children.foreach(_.doMeasure)
    val gap = 1
    // With the fixed sizes, the width is 28 + 1 + 10 = 39 before padding.
    val w = children.map(_.scroll.w).reduce(_ + gap + _)
    val h = children.map(_.scroll.h).max
    (padding.left_right + w , padding.top_bottom + h)
  }

  /**
    * ボタン配置
    */
  onLayout = () => {
    var x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    crossLineOnOffToggleBtn.doMeasure()
    // Unlike the zoom panel, each button keeps its own measured size here rather than taking half
    // the width.
    crossLineOnOffToggleBtn.doLayout
    crossLineOnOffToggleBtn.offset(x, y)
    x += crossLineOnOffToggleBtn.client.w

    x += 1 // 境界線表示用に1px空ける

    dropdownBtn.doMeasure()
    dropdownBtn.doLayout
    dropdownBtn.offset(x, y)
  }

  /**
    * 境界を表示
    */
  override def paint(g: Graph): Unit = {
    // 枠
    g.color = if (crossLineOnOffToggleBtn.selected) pressBorder else getBorderColor
    val (x, y, h) = (0, 0, client.h)
    // The divider sits at the toggle's width, which falls in the 1px gap that layout leaves when
    // the padding is zero.
    val divX = crossLineOnOffToggleBtn.scroll.w
    if ( crossLineOnOffToggleBtn.isRollover || dropdownBtn.isRollover ) {
      g.color = strongBorder
    }
    // Hovering either button switches the divider to the strong colour, overriding the selected
    // colour set above.
    g.sg.drawRect(divX, y, 1, h)
  }
}
