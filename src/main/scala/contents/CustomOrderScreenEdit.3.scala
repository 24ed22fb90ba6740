package contents

import ui.{Compo, Rect}

import collection.mutable.ListBuffer

object CustomOrderScreenEdit {

  class CustomOrderScreenEditContent extends Compo {

    def dragRightToLeft(): Unit = {
      insertionMarker.children.foreach(_.removeMe())
      insertionMarker.append {
        val itemMarker1 = new itemMarker
        // The marker covers the left grid's full client area.
        itemMarker1.onMeasure = (() => {
          (leftArea.gridView.client.w, leftArea.gridView.client.h)
        })
        itemMarker1.offset(0, 0)
        itemMarker1
      }
    }

    def dragRightToRight(srcItem: Compo, dx: Int, dy: Int): Option[Compo] = {

      val srcRect = srcItem match {
        case item => Rect(item.offset.x, item.offset.y, item.client.w, item.client.h)
      }
      // Shift from content coordinates to visible coordinates of the scrolled grid.
      srcRect.trans(-rightArea.gridView.scrollLeft, -rightArea.gridView.scrollTop)

      val dstRect = Rect(srcRect)
      dstRect.trans(dx, dy)

      // The whole scrollable content, expressed in the same visible coordinates.
      val menuRRect = Rect(-rightArea.gridView.scrollLeft, -rightArea.gridView.scrollTop, rightArea.gridView.scroll.w, rightArea.gridView.scroll.h)

      // keep the drop rectangle inside the scrollable right area
      if (!menuRRect.contains(dstRect)) {

        var adjustX = 0
        var adjustY = 0

        if (menuRRect.x > dstRect.x) adjustX = menuRRect.x - dstRect.x
        // When the rectangle overflows both edges, this later assignment wins, so it is aligned to
        // the right (and below, to the bottom) edge.
        if (menuRRect.x2 < dstRect.x2) adjustX = menuRRect.x2 - dstRect.x2

        if (menuRRect.y > dstRect.y) adjustY = menuRRect.y - dstRect.y
        if (menuRRect.y2 < dstRect.y2) adjustY = menuRRect.y2 - dstRect.y2

        dstRect.trans(adjustX, adjustY)
      }

      val candidateItems = ListBuffer.empty[Compo]
      for (ch <- rightArea.gridView.children) {
        // Children count as targets by their center point, converted to the same scrolled
        // coordinates as dstRect.
        val cx = ch.offset.x - rightArea.gridView.scrollLeft + ch.client.w / 2
        val cy = ch.offset.y - rightArea.gridView.scrollTop + ch.client.h / 2
        if (dstRect.contains(cx, cy)) candidateItems.append(ch)
      }

      // Old markers are cleared first, so with no candidate the marker stays empty.
      insertionMarker.children.foreach(_.removeMe())

      for (ch <- candidateItems) {
        insertionMarker.append {
          val itemMarker1 = new itemMarker
          itemMarker1.onMeasure = (() => {
            (ch.client.w, ch.client.h)
          })
          itemMarker1.offset(ch.offset.x - rightArea.gridView.scrollLeft, ch.offset.y - rightArea.gridView.scrollTop)
          itemMarker1
        }

        // Only the first candidate in child order gets a marker and is returned.
        return Some(ch)
      }
      None
    }

    def dragLeftToRight(srcItem: Compo, lastMouseLX: Int, lastMouseLY: Int, mouseRX: Int, mouseRY: Int): Option[Compo] = {
      val srcRect = srcItem match {
        case item => Rect(item.offset.x, item.offset.y, item.client.w, item.client.h)
      }
      srcRect.trans(-leftArea.gridView.scrollLeft, -leftArea.gridView.scrollTop)

      // Grab offset of the mouse inside the source item, so the drop rectangle keeps the same
      // position under the mouse on the right side. Example: item at (20,0), mouse at (30,10)
      // gives (10,10); mouse on the right at (100,50) places the rectangle at (90,40).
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
      insertionMarker.children.foreach(_.removeMe())

      for (ch <- candidateItems) {
        // If srcItem is not among the left grid's children, no marker is drawn and the result is
        // None.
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

    def dropRightToRight(srcItem: Compo, dstItem: Compo): Unit = {
      srcItem match {
        case _: RightOneItem =>
          val sp = getCompoPosition(srcItem)
          val dp = getCompoPosition(dstItem)
          (sp, dp) match {
            // Nothing moves unless both items have a position.
            case (Some(sp), Some(dp)) => moveLayoutSetting(sp._1, sp._2, dp._1, dp._2)
            case _ =>
          }
          repaint()
      }
    }

    def dropRightToLeft(srcItem: Compo): Unit = {
      val sp = getCompoPosition(srcItem)
      sp.foreach { p =>
        clearPartsToPosition(p._1, p._2)
      }
      repaint()
    }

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

  }

}
