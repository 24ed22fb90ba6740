/*
 * Provides a dialog for editing the custom order layout grid. The right area shows the yMax by
 * xMax cells of the edited layout in row order, each cell a placed part or an empty slot, and the
 * left area lists the parts not yet placed. Every change reads the layout into an array with
 * getLayoutSetting, edits one cell and writes it back with setLayoutSetting, which serialises the
 * rows and rebuilds both areas. A press installs a drag tracer that chooses a pattern from where
 * the pointer is and acts on it at release. The OK button copies the edited layout into the
 * setting.
 */
package contents

import ui._
import ui.UI._
import ui.SimpleDialogBox
import ui.UITool
import scala.collection.{Iterator, mutable}
import scala.language.reflectiveCalls
import java.awt.Color
import ui.UI.Graph
import ui.{Compo, Rect}
import collection.mutable.ListBuffer
import scala.collection.mutable.HashMap
import java.awt.BasicStroke

//----------------------------------------------------------------------------------------------------------------------------------
// object
//----------------------------------------------------------------------------------------------------------------------------------
/**
 * カスタム注文画面のレイアウト設定
 */
/**
 * CustomOrderScreen 編集画面
 */
object CustomOrderScreenEdit {
  //----------------------------------------------------------------------------------------------------------------------------------
  // show
  //----------------------------------------------------------------------------------------------------------------------------------
  def show(rootTool: UITool, setting: collection.mutable.HashMap[String, Any], onOk: () => Unit) {
    val customLayout = setting.getOrElse("customlayout", List())

    //content
    val root = new CustomOrderScreenEditContent(setting)

    val dialogBox = new SimpleDialogBox(true)
    dialogBox.contents = root
    dialogBox.title = "クイック注文レイアウト編集"
    dialogBox.btnBase.addItemC1('way1, "決定")
    dialogBox.btnBase.addItemC2('cancel, "キャンセル")
    dialogBox.btnBase.addItemSC3('toDef, "既定値に戻す")
    dialogBox.defaultButton = 'way1

    // 'way1 writes the edited layout back to the setting, closes and calls onOk; 'cancel closes;
    // 'toDef puts the default layout into the editor.
    dialogBox.btnBase.onClick { e =>
      e.target.id match {
        // Only OK writes back. Cancel discards, because the editor works on its own copy in
        // editingLayout.
        case 'way1 => setting("customlayout") = root.editingLayout; dialogBox.close(e.target); onOk()
        case 'cancel => dialogBox.close(e.target)
        case 'toDef => root.reseToDefault()
        case _ =>
      }
    }

    rootTool.showBox(dialogBox, () => {})
  }

  //----------------------------------------------------------------------------------------------------------------------------------
  // val
  //----------------------------------------------------------------------------------------------------------------------------------
  val editPartsWidth = 246

  /**
   * ドラッグパターン定義
   */
  object DDPattern {
    /**
     * onDrag stores one of these by source area and pointer area; onExit acts only on
     * RIGHT_TO_RIGHT, RIGHT_TO_LEFT and LEFT_TO_RIGHT.
     */
    val RIGHT_TO_RIGHT = 0
    val RIGHT_TO_LEFT = 1
    val RIGHT_TO_NONE = 2
    val LEFT_TO_LEFT = 3
    val LEFT_TO_RIGHT = 4
    val LEFT_TO_NONE = 5
    val NONE = 6
  }

  /** CustomOrderScreenEdit のコンテンツ部分 */
  /**
   * カスタム注文画面のレイアウト設定画面
   *
   * @param setting カスタム注文設定
   */
  class CustomOrderScreenEditContent(setting:mutable.HashMap[String,Any]) extends Compo {
    /**
     * A list of row strings, each made of comma-separated part ids.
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
      // Every cell is emptied, so all parts return to the left list.
      setLayoutSetting(Array.fill(CustomOrderLayoutSetting.yMax, CustomOrderLayoutSetting.xMax)(""))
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

      // The left area gets a fixed width of editPartsWidth + 70, and the right area gets the rest
      // of w less 40. With w 1180 the right area is 1140 - 316 = 824.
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
      arrowImage.offset(lw-10, y + leftArea.client.h/2-60)

      // 編集エリアを配置
      leftArea.offset(x, y)
      rightArea.offset(client.w - padding.right - rw, y)
      clearBtn.offset(client.w - clearBtn.client.w - padding.right, y + rightArea.client.h+12)
      insertionMarker.doMeasure
      insertionMarker.doLayout
    }

    /**
     * 右の編集エリアのサイズ計算など
     */
    object rightArea extends StyleCompo {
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
      def scroller = scrollerR
      // 編集中のレイアウトの各セルを、パーツまたは空きセルとして並べ直す
      def reflesh(): Unit = rebuildItems(getLayoutSetting().iterator.flatMap(_.iterator).map { id =>
        // Cells are laid out row by row, which is the order getCompoPosition turns back into a
        // column and row. An empty or unknown id becomes an EmptyItem.
        CustomOrderPartsId.withNameOpt(id).map(new RightOneItem(_, setting)).getOrElse(new EmptyItem)
      })
      def rebuildItems(items:Iterator[Compo]) = {
        gridView.children.toList.foreach(x => gridView.remove(x))
        items.foreach(a => gridView.append(a))
      }

      def allItems:Iterator[OneItem] = Items
      /**
       * Items sorted by x, then again by y, except that items on the first row or being dragged
       * keep x as their key.
       */
      def serializedLayout = {
        val list = Items.toList.sortBy(_.rect.x)
        list.sortBy[Int] {v => if (v.rect.y == 0 || v.dragTracer != null) v.rect.x else v.rect.y }
      }
      def Items = gridView.children.collect {
        case x:RightOneItem => x
      }
      override def paint(g:Graph) = {
        val x = padding.left
        val y = padding.top
        g.color = border
        val borderW = scrollerR.client.w + (scrollerGap*2) - 1
        val borderH = scrollerR.client.h + (scrollerGap*2) - 1
        g.sg.drawRect(x, y, borderW, borderH)
      }
    }

    /**
     * 左の編集エリアのサイズ計算など
     */
    object leftArea extends StyleCompo {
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
      def scroller = scrollerL
      def reflesh(): Unit = rebuildItems

      override def paint(g:Graph) = {
        val x = padding.left
        val y = padding.top
        g.color = border
        val borderW = scrollerL.client.w + (scrollerGap*2) - 1
        val borderH = scrollerL.client.h + (scrollerGap*2) - 1
        g.sg.drawRect(x, y, borderW, borderH)
      }

      /**
       * A part already placed on the right is left out, so each part is either in the grid or in
       * the list, never both.
       */
      def rebuildItems = {
        gridView.children.toList.foreach(x => gridView.remove(x))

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
    private object insertionMarker extends Compo with Paintable {
      // 指定の矩形（領域のグリッド原点と大きさ）に重ねる
      def moveTo(r: Rect): Unit = {
        // Covers the area being dropped on; the rect is in this content's coordinates, and the
        // shaded itemMarkers of the target cells are its children.
        offset(r.x, r.y)
        setSize(r.w, r.h)
      }
      private def setSize(w: Int, h: Int): Unit = onMeasure = () => (w, h)
      onLayout = () => children.foreach { c => c.doMeasure(); c.doLayout() }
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
        g.sg.drawLine(x, y-5,  x, y+5 + client.h)
        g.sg.drawLine(x, y-5,  x + 5, y-5)
        g.sg.drawLine(x, y-5,  x - 5, y-5)
        g.sg.drawLine(x, y+5 + client.h,  x + 5, y+5 + client.h)
        g.sg.drawLine(x, y+5 + client.h,  x - 5, y+5 + client.h)
      }
    }
    insertionMarker.isVisible = false
    append(insertionMarker)

    /**
     * The drag symbol is drawn above everything at z 1000 and is shown only during a drag.
     */
    private val dragger = new DraggingSymbol
    dragger.isVisible = false
    dragger.z = 1000
    append(dragger)

    // -----------------------------------------------------
    // ドラッグ開始
    // -----------------------------------------------------
    onPress { e =>
      // Any press installs a tracer; onStart decides whether anything is dragged.
      if (e.target ne null) setDragTracer(e)
    }

    // -----------------------------------------------------
    // ダブルクリックされた
    // 位置を詰めて左エリアに戻す
    // -----------------------------------------------------
    rightArea.gridView.on('onDoubleClick, (ev:Event) => {
      // The detail is the item itself. Its index gives the cell, which is emptied.
      ev.detail match {
        case c:RightOneItem =>
          getCompoPosition(c).foreach(c => clearPartsToPosition(c._1, c._2))
        case _ =>
      }
    })

    // 編集対象の設定値を読み込む
    rebuildLRByRightBuff()

    /**
     * One marker the size of the whole left grid shows that a drop there removes the part.
     */
    def dragRightToLeft(): Unit = {
      insertionMarker.children.toList.foreach(_.removeMe())
      insertionMarker.append {
        val itemMarker1 = new itemMarker
        itemMarker1.onMeasure = (() => {
          (leftArea.gridView.client.w, leftArea.gridView.client.h)
        })
        itemMarker1.offset(0, 0)
        itemMarker1
      }
    }

    /**
     * Moves the item's rect by the drag delta in the grid's visible coordinates, pulls it back
     * inside the scrollable area, and returns the first cell whose centre it covers, marked with
     * one shaded rect. With the area 0 to 1000 wide, a rect at 950 with width 100 is shifted 50 to
     * the left.
     */
    def dragRightToRight(srcItem: Compo, dx: Int, dy: Int): Option[Compo] = {

      val srcRect = srcItem match {
        case item => Rect(item.offset.x, item.offset.y, item.client.w, item.client.h)
      }
      srcRect.trans(-rightArea.gridView.scrollLeft, -rightArea.gridView.scrollTop)

      val dstRect = Rect(srcRect)
      dstRect.trans(dx, dy)

      val menuRRect = Rect(-rightArea.gridView.scrollLeft, -rightArea.gridView.scrollTop, rightArea.gridView.scroll.w, rightArea.gridView.scroll.h)

      // keep the drop rectangle inside the scrollable right area
      if (!menuRRect.contains(dstRect)) {

        var adjustX = 0
        var adjustY = 0

        if (menuRRect.x > dstRect.x) adjustX = menuRRect.x - dstRect.x
        if (menuRRect.x2 < dstRect.x2) adjustX = menuRRect.x2 - dstRect.x2

        if (menuRRect.y > dstRect.y) adjustY = menuRRect.y - dstRect.y
        if (menuRRect.y2 < dstRect.y2) adjustY = menuRRect.y2 - dstRect.y2

        dstRect.trans(adjustX, adjustY)
      }

      val candidateItems = ListBuffer.empty[Compo]
      for (ch <- rightArea.gridView.children) {
        val cx = ch.offset.x - rightArea.gridView.scrollLeft + ch.client.w / 2
        val cy = ch.offset.y - rightArea.gridView.scrollTop + ch.client.h / 2
        if (dstRect.contains(cx, cy)) candidateItems.append(ch)
      }

      insertionMarker.children.toList.foreach(_.removeMe())

      for (ch <- candidateItems) {
        insertionMarker.append {
          val itemMarker1 = new itemMarker
          itemMarker1.onMeasure = (() => {
            (ch.client.w, ch.client.h)
          })
          itemMarker1.offset(ch.offset.x - rightArea.gridView.scrollLeft, ch.offset.y - rightArea.gridView.scrollTop)
          itemMarker1
        }

        return Some(ch)
      }
      None
    }

    /**
     * Places a part-sized rect so that the grabbed point stays under the pointer. Grabbing 30, 20
     * inside the item, with the pointer at 400, 300 in right-area terms, gives a rect at 370, 280.
     * The first cell whose centre it covers is the target, and an item not found in the left grid
     * gives None.
     */
    def dragLeftToRight(srcItem: Compo, lastMouseLX: Int, lastMouseLY: Int, mouseRX: Int, mouseRY: Int): Option[Compo] = {
      val srcRect = srcItem match {
        case item => Rect(item.offset.x, item.offset.y, item.client.w, item.client.h)
      }
      srcRect.trans(-leftArea.gridView.scrollLeft, -leftArea.gridView.scrollTop)

      val srcRectMouseX = lastMouseLX - srcRect.x
      val srcRectMouseY = lastMouseLY - srcRect.y

      var itemPos: Option[Int] = None
      leftArea.gridView.children.zipWithIndex.foreach { li =>
        if (li._1 == srcItem) itemPos = Some(li._2)
      }

      val dstW = srcRect.w
      val dstH = srcRect.h

      val dstRect = Rect(mouseRX, mouseRY, dstW, dstH)
      dstRect.trans(-srcRectMouseX, -srcRectMouseY)

      val menuRRect = Rect(-rightArea.gridView.scrollLeft, -rightArea.gridView.scrollTop, rightArea.gridView.scroll.w, rightArea.gridView.scroll.h)

      // keep the drop rectangle inside the scrollable right area
      if (!menuRRect.contains(dstRect)) {

        var adjustX = 0
        var adjustY = 0

        if (menuRRect.x > dstRect.x) adjustX = menuRRect.x - dstRect.x
        if (menuRRect.x2 < dstRect.x2) adjustX = menuRRect.x2 - dstRect.x2

        if (menuRRect.y > dstRect.y) adjustY = menuRRect.y - dstRect.y
        if (menuRRect.y2 < dstRect.y2) adjustY = menuRRect.y2 - dstRect.y2

        dstRect.trans(adjustX, adjustY)
      }

      val candidateItems = ListBuffer.empty[Compo]
      for (ch <- rightArea.gridView.children) {
        val cx = ch.offset.x - rightArea.gridView.scrollLeft + ch.client.w / 2
        val cy = ch.offset.y - rightArea.gridView.scrollTop + ch.client.h / 2
        if (dstRect.contains(cx, cy)) candidateItems.append(ch)
      }

      val dstItems = ListBuffer.empty[Compo]
      insertionMarker.children.toList.foreach(_.removeMe())

      for (ch <- candidateItems) {
        itemPos.foreach { pos =>
          insertionMarker.append {
            val itemMarker1 = new itemMarker
            itemMarker1.onMeasure = (() => {
              (ch.client.w, ch.client.h)
            })
            itemMarker1.offset(ch.offset.x - rightArea.gridView.scrollLeft, ch.offset.y - rightArea.gridView.scrollTop)
            itemMarker1
          }

          return Some(ch)
        }
      }
      None
    }

    /**
     * Moves the id to the target cell. A part already there is overwritten and so returns to the
     * left list on the rebuild, while dropping onto its own cell leaves it unchanged.
     */
    def dropRightToRight(srcItem: Compo, dstItem: Compo): Unit = {
      srcItem match {
        case _: RightOneItem =>
          val sp = getCompoPosition(srcItem)
          val dp = getCompoPosition(dstItem)
          (sp, dp) match {
            case (Some(sp), Some(dp)) => moveLayoutSetting(sp._1, sp._2, dp._1, dp._2)
            case _ =>
          }
          repaint()
      }
    }

    /**
     * Emptying the cell returns the part to the left list.
     */
    def dropRightToLeft(srcItem: Compo): Unit = {
      val sp = getCompoPosition(srcItem)
      sp.foreach { p =>
        clearPartsToPosition(p._1, p._2)
      }
      repaint()
    }

    /**
     * The left part fills the target cell, replacing any part that was there.
     */
    def dropLeftToRight(srcItem: Compo, dstItem: Compo): Unit = {
      srcItem match {
        case item: LeftOneItem =>
          val dp = getCompoPosition(dstItem)
          dp.foreach { p =>
            changeLayoutSetting(p._1, p._2, item.getPartsid())
          }
        case _ =>
      }

      rebuildLRByRightBuff()
      repaint()
    }

    /**
     * 各グリッドビューを再構築し、再レイアウトする
     */
    def rebuildLRByRightBuff(): Unit = {
      // Both areas are rebuilt from editingLayout and laid out again.
      rightArea.reflesh()
      leftArea.reflesh()
      leftArea.scroller.revalidate
      leftArea.revalidate
      rightArea.scroller.revalidate
      rightArea.revalidate
      leftArea.revalidate

    }
    // rebuildLRByRightBuff

    /**
     * DragTracerForItemMoving インスタンスを生成し、ターゲットとなった各グリッドビュー上のアイテムに設定する
     */
    private def setDragTracer(e: Event): Unit = {
      // クリックされた時の情報を記憶
      val targetItem = e.target match {
        case item: OneItem => item
        case others => others.parent
      }

      // Pointer positions are kept in this content's, the right area's and the left area's
      // coordinates. The area rects below come from summing the offsets of area, scroller and grid
      // view, and lastTarget is the item's top left less scroll, where the drag symbol starts.
      val (lastMouseX,lastMouseY) = e.detail.asInstanceOf[MouseEvent].posOnLocal(this)
      val (lastMouseRX,lastMouseRY) = e.detail.asInstanceOf[MouseEvent].posOnLocal(rightArea)
      val (lastMouseLX,lastMouseLY) = e.detail.asInstanceOf[MouseEvent].posOnLocal(leftArea)

      val rightC = Seq(rightArea, rightArea.scroller, rightArea.gridView)
      val leftC = Seq(leftArea, leftArea.scroller, leftArea.gridView)
      val menuRX = rightC.map(_.offset.x).sum
      val menuRY = rightC.map(_.offset.y).sum
      val menuLX = leftC.map(_.offset.x).sum
      val menuLY = leftC.map(_.offset.y).sum
      val menuRRect = Rect(menuRX, menuRY, rightArea.client.w, rightArea.client.h) // 右領域の矩形
      val menuLRect = Rect(menuLX, menuLY, leftArea.client.w, leftArea.client.h) // 左領域の矩形
 
      var lastTargetX = 0
      var lastTargetY = 0
      if(rightArea.allItems.contains(targetItem)) { // rightArea の場合
        lastTargetX = menuRRect.x + targetItem.offset.x - rightArea.gridView.scrollLeft
        lastTargetY = menuRRect.y + targetItem.offset.y - rightArea.gridView.scrollTop
      } else if(leftArea.allItems.contains(targetItem)) { // leftArea の場合
        lastTargetX = menuLRect.x + targetItem.offset.x - leftArea.gridView.scrollLeft
        lastTargetY = menuLRect.y + targetItem.offset.y - leftArea.gridView.scrollTop
      }
      var src_item:Option[Compo] = None
      var dst_item:Option[Compo] = None
      var dragPattern = DDPattern.NONE
      // The tracer is set on the pressed component; pressing an item's label or image uses its
      // parent item as the target.
      e.target.dragTracer = new DragTracerForItemMoving {
        // Right items always drag; left items drag only when enabled. The drag symbol takes the
        // item's size.
        def onStart(): Unit = {
          if(rightArea.allItems.contains(targetItem)) { // あらかじめ rightArea にある item がドラッグされた場合
            src_item = Some(targetItem)
          } else if(leftArea.allItems.contains(targetItem)){ // あらかじめ leftArea にある item がドラッグされた場合
            targetItem match {
              case left_item: LeftOneItem => {
                if(left_item.isEnabled == true) { // trueの場合のみOK
                  src_item = Some(targetItem)
                }
              }
              case others =>
            }
          }

          src_item.foreach{ t =>
            val dragging_symbol_w = t.client.w
            val dragging_symbol_h = t.client.h
            dragger.isVisible = true
            dragger.onMeasure = () => (dragging_symbol_w.toInt, dragging_symbol_h.toInt) // ドラッグシンボルのサイズを調整
            revalidate
          }
        }
        // The pointer is the press point plus the delta; the area it lies in picks the pattern
        // and, for the right area, the target cell.
        def onDrag(dx: Int, dy: Int): Unit = {
          src_item.foreach{ t =>
            dragger.offset(lastTargetX + dx, lastTargetY + dy) // ドラッグシンボルを移動
            dragger.recalcClientPosition
            if(rightArea.allItems.contains(targetItem)) { // rightArea のアイテムをドラッグ中の場合
              if(menuRRect.contains(lastMouseX + dx, lastMouseY + dy) == true) { // rightArea上にある場合
                dragPattern = DDPattern.RIGHT_TO_RIGHT
                insertionMarker.moveTo(menuRRect)
                insertionMarker.isVisible = true
                dst_item = dragRightToRight(t, dx, dy)
              } else if(menuLRect.contains(lastMouseX + dx, lastMouseY + dy) == true) { // leftArea上にある場合
                dragPattern = DDPattern.RIGHT_TO_LEFT
                insertionMarker.moveTo(menuLRect)
                insertionMarker.isVisible = true
                dragRightToLeft
              } else { // いずれのエリア外にある場合
                dragPattern = DDPattern.RIGHT_TO_NONE
                insertionMarker.isVisible = false
              }
            } else { // それ以外の場合
              if(menuLRect.contains(lastMouseX + dx, lastMouseY + dy)) { // leftArea上にある場合
                dragPattern = DDPattern.LEFT_TO_LEFT
                insertionMarker.isVisible = false
              } else if(menuRRect.contains(lastMouseX + dx, lastMouseY + dy)) { // rightArea上にある場合
                dragPattern = DDPattern.LEFT_TO_RIGHT
                insertionMarker.moveTo(menuRRect)
                insertionMarker.isVisible = true
                dst_item = dragLeftToRight(t, lastMouseLX, lastMouseLY, lastMouseRX + dx, lastMouseRY + dy)
              } else { // それいがの場合
                dragPattern = DDPattern.LEFT_TO_NONE
                insertionMarker.isVisible = false
              }
            }
            revalidate
          }
        }
        // The last pattern decides the drop. The symbol and markers are then cleared and the
        // references released.
        def onExit(): Unit = {
          dragPattern match { // ドラッグアイテムのドロップ動作
            case DDPattern.RIGHT_TO_RIGHT => (src_item, dst_item) match {
              case (Some(src), Some(dst)) => dropRightToRight(src, dst)
              case others => // nothing to do.
            }
            case DDPattern.RIGHT_TO_LEFT => src_item match {
              case Some(src: RightOneItem) => dropRightToLeft(src)
              case others => // nothing to do.
            }
            case DDPattern.LEFT_TO_RIGHT => (src_item, dst_item) match {
              case (Some(src), Some(dst)) => dropLeftToRight(src, dst)
              case others => // nothing to do.
            }
            case others => // ignore this event
          }

          // ドラッグシンボルを非表示
          dragger.isVisible = false

          // インサーションマーカーを非表示にし、子要素を削除
          insertionMarker.isVisible = false
          insertionMarker.children.toList.foreach{_.removeMe}


          src_item = None // 参照先ドラッグ元アイテムを解放（後始末）
          dst_item = None // 参照先ドラッグ先アイテムを解放（後始末）
          revalidate
        }
      }

    }
    // setDragTracer

    /**
     * 編集中のレイアウト情報を配列にして返す
     */
    def getLayoutSetting(): Array[Array[String]] = {
      // Always returns yMax rows of xMax cells, padded with "". split with limit -1 keeps trailing
      // empties, so with xMax 4 "a,,b" gives a, "", b, "", and missing rows are all "".
      var arr1:List[Array[String]] = List()
      editingLayout match {
        case list: List[_] => {
          for (y <- 0 to CustomOrderLayoutSetting.yMax - 1) {
            // 各行はカンマ区切りの文字列
            val row = list.lift(y).map(_.asInstanceOf[String]).getOrElse("").split(",", -1)
            var arr2:List[String] = List()
            for (x <- 0 to CustomOrderLayoutSetting.xMax - 1) {
              arr2 = arr2 :+ row.lift(x).getOrElse("")
            }
            arr1 = arr1 :+ arr2.toArray
          }
        }
        case others => // nothing to do.
      }
      arr1.toArray
    }
    // getLayoutSetting

    /**
     * 指定されたレイアウト情報を、各行カンマ区切りの文字列にして編集中のレイアウトに設定する
     * @param ls - 変更後のレイアウト情報
     */
    def setLayoutSetting(ls: Array[Array[String]]): Unit = {
      // Each row is joined with commas and stored as the edited layout, then both areas are
      // rebuilt.
      var list1:List[Any] = List()
      for (v <- ls) {
        var list2:List[String] = List()
        v.foreach(c => list2 = list2 :+ c)
        list1 = list1 :+ list2.mkString(",")
      }
      editingLayout = list1
      rebuildLRByRightBuff()
    }
    // setLayoutSetting

    /**
     * 指定された座標にアイテムを配置する
     * @param x - X座標
     * @param y - Y座標
     * @param customOrderPartsId - アイテムの識別ID
     */
    def changeLayoutSetting(x: Int, y: Int, customOrderPartsId: CustomOrderPartsId.Value): Unit = {
      // x is the column and y the row; setLayoutSetting rebuilds both areas.
      val clayout = getLayoutSetting
      clayout(y)(x) = customOrderPartsId.toString
      setLayoutSetting(clayout)
    }
    // changeLayoutSetting

    /**
     * 移動元座標に配置されているアイテムを移動先座標に移動する
     * @param from_x - 移動元のX座標
     * @param from_y - 移動元のY座標
     * @param to_x - 移動先のX座標
     * @param to_y - 移動先のY座標
     */
    def moveLayoutSetting(from_x: Int, from_y: Int, to_x: Int, to_y: Int): Unit = {
      // The source is emptied before the target is set, so moving a part onto its own cell keeps
      // it.
      val clayout = getLayoutSetting
      val tid = clayout(from_y)(from_x)
      clayout(from_y)(from_x) = ""
      clayout(to_y)(to_x) = tid
      setLayoutSetting(clayout)
    }
    // moveLayoutSetting

    /**
     * 指定された座標に配置しているアイテムを削除
     * @param x - X座標
     * @param y - Y座標
     */
    def clearPartsToPosition(x: Int, y: Int): Unit = {
      // The part in the cell returns to the left list once both areas are rebuilt.
      val clayout = getLayoutSetting
      clayout(y)(x) = ""
      setLayoutSetting(clayout)
    }
    // clearPartsToPosition

    /**
     * 右領域のアイテムの座標値を取得
     * @param c - 座標値を取得したいアイテム
     * @return - アイテムの座標値（見つからない場合は None）
     */
    def getCompoPosition(c: Compo): Option[Tuple2[Int, Int]] = {
      // The index is read over the columns: with 3 columns, index 7 is column 1, row 2. An item
      // not in the right grid gives None.
      rightArea.gridView.children.zipWithIndex.foreach{ v =>
        if(v._1 == c) {
          return Some(v._2 % rightArea.gridView.max_view_column, v._2 / rightArea.gridView.max_view_column)
        }
      }
      return None
    }
    // getCompoPosition

    /**
     * レイアウト設定をデフォルトに戻す
     */
    def reseToDefault(): Unit = {
      // Only the editor's copy is reset; the setting changes on OK.
      editingLayout = CustomOrderLayoutSetting.defaultValue
      rebuildLRByRightBuff()
      this.revalidate
    }
    // reseToDefault

    /**
     * item移動中に領域上に表示される半透明の矩形を描画するための itemMarker クラス
     */
    class itemMarker extends Paintable {
      // Translucent black rect over a target cell, at z 999, just under the drag symbol.
      z = 999
      override def paint(g: Graph): Unit = {
        g.color = new Color(0, 0, 0, 128)
        g.sg.fillRect(0, 0, client.w, client.h)
      }
    }
    // itemMarker
  }
  // CustomOrderScreenEditContent

  import CustomOrderPartsId._

  // ===============================================================
  abstract class OneItem(partsid:PartsIdVal, setting:HashMap[String,Any]) extends Compo
  {
    /**
     * The parameter input part shows its normal image only for the "normal" input layout, and the
     * simple image otherwise.
     */
    def createImageCompo() = {
      if (cso_paramInput == partsid) {
        setting.get("inputLayout") match {       
          case Some("normal") => new ImageCompo('image, Symbol(cso_paramInput.toString()))
          case _ =>              new ImageCompo('image, 'cso_paramInputSimple)
        }
      } else {
        new ImageCompo('image, Symbol(partsid.toString()))
      }
    }
    def getPartsid() = partsid
  }

  
  //---------------------------------------------------------------
  /**
   * 編集中の画面用のパーツ一つの表示(左側)
   * @param partsid パーツID
   */
  class LeftOneItem(
      partsid:PartsIdVal, 
      setting:HashMap[String,Any]
  ) extends OneItem(partsid, setting) 
      with FullStyle 
      with Area51 
  {
    // A titled card in the left list; hover redraws it as rolled over, and its frame is drawn
    // around the image with a 10 px margin.
    styleId = 'customOrderOneItem
    padding(1,1,1,1)
    
    val hgap = 3
    val label = Label.multi(text(partsid).split("\n"), styleId='customOrderEditTitleText)
    val image = createImageCompo()
    
    append( label)
    append( image )
    
    onAreaEntered{ e => 
        isRollover = true
        repaint() 
    }
    onAreaExited { e => 
        isRollover = false
        repaint() 
    }
    
    override
    def onMouseEntered(e:MouseEvent) {}
    
    override
    def onMouseExited(e:MouseEvent) {}
    
    override
    def onChangeStyle() {
      super.onChangeStyle()
      
      image.onChangeStyle()
    }
    
    override
    def paint(g:UI.Graph) {
      g.sg.setColor( getBorderColor() )
      g.sg.drawRect( 0,image.offset.y - 10, client.w-1,image.client.h + 20 )
    } 
    
    // The height covers the label, the image, the gap and the 10 px frame margins above and below.
    onMeasure = () => {
      label.doMeasure()
      image.doMeasure()
      
      ((editPartsWidth + padding.left_right +20, 
        label.scroll.h + image.scroll.h + hgap + 2 
        + padding.top_bottom +20))
    }
    onLayout = () => {
      val x = padding.left
      val y = padding.top
      val h = client.h - padding.top_bottom
      val w = client.w - padding.left_right
      
      label.doMeasure()
      label.doLayout()
      label.offset(x,y)
      
      image.doMeasure()
      image.doLayout()
      image.offset(x + 10 ,
                   y + label.client.h + hgap + 10)
                   
    }
  }
  
  //---------------------------------------------------------------
  /**
   * 編集中の画面表示(左側)
   */
  class LeftGridView extends Compo 
  {
    /**
     * The left list is a single column.
     */
    val max_view_column = 1

    val gapH = 9
    val gapW = 4

    padding(8,8,8,8)
    
    onLayout = new LeftGridViewLayout(this)
    onMeasure = () => {
      // The height is the children's heights plus 9 px between each: three of 100 px with padding
      // 16 give 300 + 16 + 18 = 334.
      val rowNum = children.size
      var h = 0
      children.foreach{ c =>
        c.doMeasure()
        h += c.scroll.h  
      }
       
      ((editPartsWidth * max_view_column) 
       + padding.left_right + (max_view_column -1)*gapW,
       h + padding.top_bottom + (rowNum -1)*gapH)
    }
    
  }

  //---------------------------------------------------------------
  /**
   * 編集中の画面用のパーツ一つの表示(右側)
   * @param partsid パーツID
   */
  class RightOneItem(
      partsid:PartsIdVal,
      setting:HashMap[String,Any]
  ) extends OneItem(partsid, setting)  
      with FullStyle 
      with Area51 
  {
    // A placed part in the grid. Hovering shows a close button and the part's name as a tooltip,
    // which is cleared on exit and on detach.
    styleId = 'customOrderOneItem
    private var tooltipText : String = null
    /** グリッド上の位置と大きさ */
    def rect: Rect = Rect(offset.x, offset.y, client.w, client.h)
  
    override
    def onDetached() {
       super.onDetached() 
       if (null != tooltipText) {
           tool.swing.setToolTipText(null)
       } 
    }
    
    padding(10,10,10,10)
    
    val image = createImageCompo()
    image.isEnabled = false
    
    append( image )

    val close_btn = new ImageCompo('close, 'btn_close)
    close_btn.z = 1000
    
    close_btn.isVisible = false
    append(close_btn)

    // The close button fires the same 'onDoubleClick as a double click, and the grid's handler
    // turns it into a removal.
    close_btn.onClick{ e =>
      fireEvent(new Event('onDoubleClick, parent, this))
    }

    tooltipText = text(partsid) 

    
    onAreaEntered{ e => 
      isRollover = true
      close_btn.isVisible = true
      revalidate()
      
      repaint()
                
      if (null != tooltipText) {
        tool.swing.setToolTipText(tooltipText)
      }
    }
    onAreaExited { e => 
      isRollover = false
      close_btn.isVisible = false
      revalidate()
      repaint()
      
      if (null != tooltipText) {
        tool.swing.setToolTipText(null)
      }
    }
    
    override
    def onChangeStyle() {
      super.onChangeStyle()
      
      image.onChangeStyle()
    }
    
    override
    def onMouseEntered(e:MouseEvent) {}
    
    override
    def onMouseExited(e:MouseEvent) {}
    
    override
    def paint(g:UI.Graph) {
      val x =0
      val y =0
      val w = client.w
      val h = client.h
 
      g.sg.setColor( getBorderColor() )
      g.sg.drawRect(x,y,w-1,h-1)
    } 
    
    override
    def onMousePress(e:MouseEvent) {
      super.onMousePress(e)
      
      val (mx,my) = e.posOnLocal(this)
      val ly = scrollTop + my
      import javax.swing.SwingUtilities._
      // Only a left double click removes the part.
      if (isLeftMouseButton(e.src)) {
        e.src.getClickCount() match {
          case 2 => {
              fireEvent(new Event('onDoubleClick, parent, this))     
          }
          case _ =>
        }
      }
    }
    
    
    onMeasure = () => {
      
      image.doMeasure()
      
      ((editPartsWidth + padding.left_right, 
         image.scroll.h  + padding.top_bottom))
    }
    onLayout = () => {
      val x = padding.left
      val y = padding.top
      val h = client.h - padding.top_bottom
      val w = client.w - padding.left_right
      
      image.doMeasure()
      image.doLayout()
      image.offset(x,y)
      
      if (close_btn.isVisible) {
        close_btn.doMeasure()
        close_btn.doLayout()
        close_btn.offset( client.w - close_btn.client.w - 4, 4)
      }
    }
  }

  /**
   * Placeholder for an empty cell, drawn with a dashed frame and a drop hint.
   */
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
      g.g2.setStroke(defaultStroke)

      // メッセージ
      g.sg.setColor(getTextColor) // 文字色
      g.sg.setFont(font.font)
      val sw = g.sg.getFontMetrics.stringWidth(lblMsg)
      val sh = g.sg.getFontMetrics.getHeight
      UI.antiOn(g.g2)
      // The hint text is centred horizontally and placed just below the middle.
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
    /**
     * One grid column per layout column.
     */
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
    /**
     * A translucent box with a green frame that follows the pointer.
     */
    override def paint(g:Graph): Unit = {
      super.paint(g)
      g.color = new Color(0x00, 0x00, 0x00, 128)
      g.sg.fillRect(0, 0, client.w, client.h)
      g.color = Color.green
      g.sg.drawRect(0, 0, client.w - 1, client.h - 1)
    }
  }
}
// CustomOrderScreenEdit
