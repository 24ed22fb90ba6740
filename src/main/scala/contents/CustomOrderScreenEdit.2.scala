package contents

import ui._

import scala.collection.{Iterator, mutable}
import scala.language.reflectiveCalls
import java.awt.Color

import ui.UI.Graph

/**
 * カスタム注文画面のレイアウト設定
 */
object CustomOrderScreenEdit {

  /**
   * ドラッグパターン定義
   */
  object DDPattern {
    val RIGHT_TO_RIGHT = 0
    val RIGHT_TO_LEFT = 1
    val RIGHT_TO_NONE = 2
    val LEFT_TO_LEFT = 3
    val LEFT_TO_RIGHT = 4
    val LEFT_TO_NONE = 5
    val NONE = 6
  }

  /**
   * カスタム注文画面のレイアウト設定画面
   *
   * @param setting カスタム注文設定
   */
  class CustomOrderScreenEditContent(setting:mutable.HashMap[String,Any]) extends Compo {
    /**
     * Falls back to the default layout when the setting has no "customlayout" key.
     */
    var editingLayout = setting.getOrElse("customlayout", CustomOrderLayoutSetting.defaultValue)
    val lblMsg = Label("ドラッグ＆ドロップで移動できます", 'customOrderEditText)
    append(lblMsg)

    val clearBtn = new Button('clearBtn, Attr('text->"クリア", 'focus -> false), 'dlg_btn02) with Tooltiper
    append(clearBtn)
    clearBtn.setTooltipText("全てクリアします")

    val arrowImage = new ImageCompo('arrow_right_and_left, 'arrow_right_and_left)
    append(arrowImage)

    // -----------------------------------------------------
    // クリアボタンが押された
    // -----------------------------------------------------
    clearBtn.onClick { e =>
      leftArea.rebuildItems
      rightArea.rebuildItems(Iterator.empty)
      // Relayout is needed so the newly appended children get positions.
      doLayout
    }

    onMeasure = () => {
      (1200, 600)
    }
    onLayout = () => {
      val x = padding.left
      var y = padding.top
      val w = client.w - padding.left_right
      val h = client.h - padding.top_bottom

      // Leaves 40 px between the two areas. The left width is the part width plus 70, and the
      // right area takes the rest. For example, w=1160 and editPartsWidth=200 give lw=270 and
      // rw=850.
      val hw = w-40
      val lw = CustomOrderScreenEdit.editPartsWidth + 20 + 50
      val rw = hw - lw

      // ラベルを配置
      lblMsg.doMeasure
      lblMsg.doLayout
      lblMsg.offset(x, y)
      y += 20

      // 編集エリアのサイズ計算
      leftArea.doLayoutWith(lw, h-60)
      rightArea.doLayoutWith(rw, h-60)
      clearBtn.doLayoutWith(100, 24)

      dragger.doMeasure
      dragger.doLayout
      arrowImage.doMeasure
      arrowImage.doLayout
      // The arrow sits 10 px left of the left area's right edge, 60 px above its vertical
      // midpoint.
      arrowImage.offset(lw-10, y + leftArea.client.h/2-60)

      // 編集エリアを配置
      leftArea.offset(x, y)
      rightArea.offset(client.w - padding.right - rw, y)
      // The clear button goes 12 px below the right area and is right-aligned with it.
      clearBtn.offset(client.w - clearBtn.client.w - padding.right, y + rightArea.client.h+12)
      insertionMarker.doMeasure
      insertionMarker.doLayout
    }

    /**
     * 右の編集エリアのサイズ計算など
     */
    val rightArea = new StyleCompo {
      styleId = 'box
      val gridView = new RightGridView
      val scrollerR = new Scroller(gridView)
      val scrollerGap = 6
      append(scrollerR)

      onLayout = () => {
        val x = padding.left
        val y = padding.top
        val w = client.w - padding.left_right - 20
        val gh = client.h - padding.top_bottom - 18

        gridView.doMeasure
        gridView.offset(0, 0)
        gridView.doLayout

        scrollerR.doMeasure
        scrollerR.doLayoutWith(w, gh)
        scrollerR.offset(x + 4, y + 4)
      }
      def rebuildItems(items:Iterator[OneItem]) = {
        gridView.children.foreach(x => gridView.remove(x))
        items.foreach(a => gridView.append(a))
      }

      def allItems:Iterator[OneItem] = Items
      def serializedLayout = {
        val list = Items.toList.sortBy(_.rect.x)
        // List.sortBy is stable, so items that tie on this key keep the x order from the first
        // sort. Items on row 0 and the item being dragged are keyed by x, all others by y.
        list.sortBy[Int] {v => if (v.rect.y == 0 || v == dragTracer.target) v.rect.x else v.rect.y }
      }
      def Items = gridView.children.collect {
        case x:RightOneItem => x
      }
      override def paint(g:Graph) = {
        val x = padding.left
        val y = padding.top
        g.color = border
        // drawRect covers width+1 pixels, so the -1 makes the frame span exactly the scroller plus
        // a 6 px gap on each side.
        val borderW = scrollerR.client.w + (scrollerGap*2) - 1
        val borderH = scrollerR.client.h + (scrollerGap*2) - 1
        g.sg.drawRect(x, y, borderW, borderH)
      }
    }

    /**
     * 左の編集エリアのサイズ計算など
     */
    val leftArea = new StyleCompo {
      styleId = 'box
      val gridView = new LeftGridView
      val scrollerL = new Scroller(gridView)
      val scrollerGap = 6
      append(scrollerL)

      onLayout = () => {
        val x = padding.left
        val y = padding.top
        val w = client.w - padding.left_right - 20
        val gh = client.h - padding.top_bottom - 18

        gridView.doMeasure
        gridView.offset(0, 0)
        gridView.doLayout

        scrollerL.doMeasure
        scrollerL.doLayoutWith(w, gh)
        scrollerL.offset(x + 4, y + 4)
      }

      def allItems:Iterator[OneItem] = Items
      def Items = gridView.children.collect {
        case x:OneItem => x
      }

      override def paint(g:Graph) = {
        val x = padding.left
        val y = padding.top
        g.color = border
        val borderW = scrollerL.client.w + (scrollerGap*2) - 1
        val borderH = scrollerL.client.h + (scrollerGap*2) - 1
        g.sg.drawRect(x, y, borderW, borderH)
      }

      def rebuildItems = {
        gridView.children.foreach(x => gridView.remove(x))

        // A part shown on the left is one whose id name does not appear in the flattened layout
        // setting.
        val rightIds = getLayoutSetting.flatten
        def isRightExist(v:CustomOrderPartsId.Value) = rightIds.find(c => {
          c == v.toString()
        }).isDefined

        // 編集パーツの左側を生成する
        CustomOrderPartsId.values.foreach(a => {
          if (!isRightExist(a)) {
            gridView.append(new LeftOneItem(a, setting))
          }
        })
      }
    }
    append(leftArea)
    append(rightArea)

    /**
     * ドラッグ中にどっちに挿入されんのかをわかりやすく表すためのやつ
     */
    private val insertionMarker = new Compo with Paintable {
      private var x = 0
      private var y = 0
      def update(x:Int, y:Int, h:Int): Unit = {
        this.x = x
        this.y = y
        this.isVisible = true
        this.setSize(50,h)
      }
      override def paint(g:Graph): Unit = {
        g.color = new Color(0xFFFF33)
        g.lineStroke(2)
        // Draws an I-beam that reaches 5 px past both ends of the given height, with 5 px ticks on
        // each side.
        g.sg.drawLine(x, y-5,  x, y+5 + client.h)
        g.sg.drawLine(x, y-5,  x + 5, y-5)
        g.sg.drawLine(x, y-5,  x - 5, y-5)
        g.sg.drawLine(x, y+5 + client.h,  x + 5, y+5 + client.h)
        g.sg.drawLine(x, y+5 + client.h,  x - 5, y+5 + client.h)
      }
    }
    insertionMarker.isVisible = false
    append(insertionMarker)

    private val dragger = new DraggingSymbol
    dragger.isVisible = false
    dragger.z = 1000
    append(dragger)

    // -----------------------------------------------------
    // ドラッグ開始
    // -----------------------------------------------------
    onPress { e =>
      // A drag starts only when the press hit a component.
      if (e.target ne null) setDragTracer(e)
    }

    // -----------------------------------------------------
    // ダブルクリックされた
    // 位置を詰めて左エリアに戻す
    // -----------------------------------------------------
    rightArea.gridView.on('onDoubleClick, (ev:Event) => {
      ev.detail match {
        case c:RightOneItem =>
          // Nothing happens when the item's position cannot be found.
          getCompoPosition(c).foreach(c => clearPartsToPosition(c._1, c._2))
        case _ =>
      }
    })

    // 編集対象の設定値を読み込む
    rebuildLRByRightBuff()
  }
}
