package contents

import ui._
import ui.UI._

import java.awt.Color

import mybpublic._

/**
 * CustomOrderScreen 編集画面
 */
object CustomOrderScreenEdit {

  /** CustomOrderScreenEdit のコンテンツ部分 */
  class CustomOrderScreenEditContent extends Compo {

    /**
     * 各グリッドビューを再構築し、再レイアウトする
     */
    def rebuildLRByRightBuff(): Unit = {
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

      val (lastMouseX,lastMouseY) = e.detail.asInstanceOf[MouseEvent].posOnLocal(this)
      val (lastMouseRX,lastMouseRY) = e.detail.asInstanceOf[MouseEvent].posOnLocal(rightArea)
      val (lastMouseLX,lastMouseLY) = e.detail.asInstanceOf[MouseEvent].posOnLocal(leftArea)

      val rightC = Seq(rightArea, rightArea.scroller, rightArea.gridView)
      val leftC = Seq(leftArea, leftArea.scroller, leftArea.gridView)
      // Summing the offsets of the area, its scroller and its grid view gives each grid view's
      // origin in this component's coordinates, which is where the press position and drag deltas
      // are measured.
      val menuRX = rightC.map(_.offset.x).sum
      val menuRY = rightC.map(_.offset.y).sum
      val menuLX = leftC.map(_.offset.x).sum
      val menuLY = leftC.map(_.offset.y).sum
      val menuRRect = Rect(menuRX, menuRY, rightArea.client.w, rightArea.client.h) // 右領域の矩形
      val menuLRect = Rect(menuLX, menuLY, leftArea.client.w, leftArea.client.h) // 左領域の矩形
 
      // These stay 0 when the pressed item is in neither area.
      var lastTargetX = 0
      var lastTargetY = 0
      if(rightArea.allItems.contains(targetItem)) { // rightArea の場合
        // The item's grid offset minus the current scroll gives where the drag symbol starts in
        // this component's coordinates.
        lastTargetX = menuRRect.x + targetItem.offset.x - rightArea.gridView.scrollLeft
        lastTargetY = menuRRect.y + targetItem.offset.y - rightArea.gridView.scrollTop
      } else if(leftArea.allItems.contains(targetItem)) { // leftArea の場合
        lastTargetX = menuLRect.x + targetItem.offset.x - leftArea.gridView.scrollLeft
        lastTargetY = menuLRect.y + targetItem.offset.y - leftArea.gridView.scrollTop
      }
      var src_item:Option[Compo] = None
      var dst_item:Option[Compo] = None
      var dragPattern = DDPattern.NONE
      e.target.dragTracer = new DragTracerForItemMoving {
        def onStart(): Unit = {
          if(rightArea.allItems.contains(targetItem)) { // あらかじめ rightArea にある item がドラッグされた場合
            src_item = Some(targetItem)
          } else if(leftArea.allItems.contains(targetItem)){ // あらかじめ leftArea にある item がドラッグされた場合
            targetItem match {
              case left_item: LeftOneItem => {
                // A disabled left item never becomes the drag source, so onDrag and onExit do
                // nothing for it.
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
                // The press position is passed relative to the left area and the current position
                // relative to the right area.
                dst_item = dragLeftToRight(t, lastMouseLX, lastMouseLY, lastMouseRX + dx, lastMouseRY + dy)
              } else { // それいがの場合
                dragPattern = DDPattern.LEFT_TO_NONE
                insertionMarker.isVisible = false
              }
            }
            revalidate
          }
        }
        def onExit(): Unit = {
          dragPattern match { // ドラッグアイテムのドロップ動作
            case DDPattern.RIGHT_TO_RIGHT => (src_item, dst_item) match {
              case (Some(src), Some(dst)) => dropRightToRight(src, dst)
              case others => // nothing to do.
            }
            case DDPattern.RIGHT_TO_LEFT => src_item match {
              // Only a RightOneItem can be dropped back to the left area.
              case Some(src: RightOneItem) => dropRightToLeft(src)
              case others => // nothing to do.
            }
            case DDPattern.LEFT_TO_RIGHT => (src_item, dst_item) match {
              case (Some(src), Some(dst)) => dropLeftToRight(src, dst)
              case others => // nothing to do.
            }
            // Left-to-left drops, drops outside both areas and drags that never started change
            // nothing.
            case others => // ignore this event
          }

          // ドラッグシンボルを非表示
          dragger.isVisible = false

          // インサーションマーカーを非表示にし、子要素を削除
          insertionMarker.isVisible = false
          // Marker children are removed after every drag so none carry into the next one.
          insertionMarker.children.foreach{_.removeMe}


          // Resetting both sources lets the next drag start with no leftover source or target.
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
      var arr1:List[Array[String]] = List()
      editingLayout match {
        case list: List[_] => {
          // Each row must hold at least xMax fields and the list at least yMax rows, or the
          // indexing throws.
          for (y <- 0 to CustomOrderLayoutSetting.yMax - 1) {
            // 各行はカンマ区切りの文字列
            val row = list(y).asInstanceOf[String].split(",", -1)
            var arr2:List[String] = List()
            for (x <- 0 to CustomOrderLayoutSetting.xMax - 1) {
              arr2 = arr2 :+ row(x)
            }
            arr1 = arr1 :+ arr2.toArray
          }
        }
        // A layout that is not a List yields an empty array, and the edit methods below then fail
        // on their indexing.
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
      val clayout = getLayoutSetting
      // getLayoutSetting builds new arrays, so the change only applies once it is written back
      // through setLayoutSetting.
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
      val clayout = getLayoutSetting
      val tid = clayout(from_y)(from_x)
      // The source is cleared before the target is written, so moving a cell onto itself keeps its
      // id.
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
      rightArea.gridView.children.zipWithIndex.foreach{ v =>
        if(v._1 == c) {
          // Children are laid out row by row, so the index splits into (column, row). With
          // max_view_column 4, index 6 gives (2, 1).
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
      editingLayout = CustomOrderLayoutSetting.defaultValue
      rebuildLRByRightBuff()
      this.revalidate
    }
    // reseToDefault

    /**
     * item移動中に領域上に表示される半透明の矩形を描画するための itemMarker クラス
     */
    class itemMarker extends Paintable {
      // A high z draws the marker above the grid items; alpha 128 makes it half transparent.
      z = 999
      def paint(g: Graph): Unit = {
        g.color = new Color(0, 0, 0, 128)
        g.sg.fillRect(0, 0, client.w, client.h)
      }
    }
    // itemMarker
  }
  // CustomOrderScreenEditContent

}
// CustomOrderScreenEdit
