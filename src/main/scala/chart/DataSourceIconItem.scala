/*
 * Shows a selector's sync group as an icon with a fixed 18×18 content size plus padding. setGroup
 * stores the group and loads its image by name. A style change reloads that image. paint draws it
 * left-aligned and adds an underline while the item is strong.
 */
package chart

import app.{Icon, Images}
import assist.SyncGroup
import ui._
import ui.Style.{LEFT, CENTER}

/**
 * 通貨ペア、足種別などの連動グループをアイコンで表示するコンポーネント
 */
class DataSourceIconItem(_styleID:Symbol = 'sbutton) extends DataSourceItem {
  padding(2, 2, 2, 2)
  val iconW = 18
  val iconH = 18

  onMeasure = () => {
    (iconW + padding.left_right, iconH + padding.top_bottom)
  }

  /**
   * None until setGroup is first called, so onChangeStyle has no image to reload before then.
   */
  private var group:Option[SyncGroup] = None
  var grpicon:Icon = _

  def setGroup(g:SyncGroup):Unit = {
    group = Some(g)
    grpicon = Images(Symbol(g.imageName))
    repaint()
  }

  override def onChangeStyle():Unit = {
    super.onChangeStyle()
    group.foreach((g) => {
      grpicon = Images(Symbol(g.imageName))
    })
    repaint()
  }

  override def paint(g:UI.Graph):Unit = {
    val x = padding.left
    val y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom

    // アイコンを描画
    if (grpicon != null) {
      g.draw(grpicon, x, y, grpicon.getIconWidth(), h, LEFT, CENTER)
    }

    // ストロングモードの時はアンダーラインを描く
    if (isStrong) {
      g.color = style.asColor('color)
      g.sg.fillRect(x, h+1, w, 1)
    }
  }
}
