package contents

import javax.swing.Timer
import orderform.RatePanel
import orderform.Validation

import desktop.AnalyzeMousePosContent
import desktop.AutoSavableOnClose
import desktop.FitModeContent
import desktop.ScalableWindowContent
import desktop.OptionSettingListener

import assist.CPSync
import assist.GroupingSyncCompo

import ui._

import util.Log

class CustomOrder extends Log with StyleCompo with PopupRoot with Validation with FitModeContent
                  with OptionSettingListener with CPSync with GroupingSyncCompo
                  with ScalableWindowContent with AnalyzeMousePosContent with AutoSavableOnClose {

  class RatePanelWrapper extends Compo {
    val label = new Label {}
    append(label)

    val ratePanel = new RatePanel with Area51 with Popupper {
      def fixInputBoxPopup {
        ratePopupFixed = true
        cancelHidingInputBoxPopup
      }
      // InputBoxPopup
      private var hideRateTimer: Timer = null
      private var ratePopupFixed = false
      def openInputBoxPopup {
        // Drop any pending hide first, so moving back into the area keeps an already open popup
        // instead of letting the old timer close it.
        cancelHidingInputBoxPopup
        if (!isPopupping && isShowRatePanelPopup) {
          ratePopupFixed = false
          val pbox = new PopupInputBox
          val p = new Popup(
            pbox,
            {_ =>
              // On close, copy the popup's value into the inline box and resync the straddle
              // selector before relayout.
              inputBox.setParam(pbox.popupInputBox)
              straddleSelector.straddle = inputBox.straddleValue
              CustomOrder.this.revalidate
              CustomOrder.this.repaint
            }
          )

          pulldown(p)
        }
      }

      def hideInputBoxPopup {
        // Only one hide timer at a time; once the popup is fixed by fixInputBoxPopup, leaving the
        // area no longer schedules a hide.
        if (hideRateTimer == null && ratePopupFixed == false) {
          // hide after a short delay so that re-entering the area can cancel it
          hideRateTimer = UI.delay (500) {
            hidePopup
          }
        }
      }

      def cancelHidingInputBoxPopup {
        if (hideRateTimer != null) {
          hideRateTimer.stop
          hideRateTimer = null
        }
      }

      onAreaEntered {e =>
        openInputBoxPopup
      }

      onAreaExited {e =>
        hideInputBoxPopup
      }
    }
    append(ratePanel)

    val hGap = 8

    onMeasure = {() =>
      ratePanel.doMeasure
      val ls = if (label.isVisible) {
        label.doMeasure
        (label.scroll.w, label.scroll.h + hGap)
      } else {
        (0, 0)
      }

      (ratePanel.scroll.w + ls._1, ratePanel.scroll.h + ls._2)
    }

    onLayout = {() =>
      ratePanel.doMeasure
      ratePanel.doLayoutWith(client.w, -1)

      var y = 0

      if (label.isVisible) {
        label.doMeasure
        label.doLayoutWith(client.w, -1)
        label.offset(8, y)
        // The rate panel starts below the label plus hGap; a hidden label puts it at 0.
        y += label.client.h + hGap
      }

      ratePanel.offset(0, y)
    }
  }

  class CustomOrderSizeInformation(
    widths:Array[Int],
    heights:Array[Int],
    ys:Array[Array[Int]]) {

    import CustomOrderLayoutSetting._

    /**
     * An index past the array falls back to the default width.
     */
    def getW(x:Int) = widths.lift(x).getOrElse(width)

    /**
     * Sum of the preceding column widths, e.g. widths 100, 200, 150 give getX(2) = 300.
     */
    def getX(x:Int) = if (x == 0) 0 else widths.take(x).sum

    /**
     * Row 0 always sits at 0, whatever ys holds.
     */
    def getY(x:Int, y:Int) = if (y == 0) 0 else ys(x)(y)

    def getScreenWidth = widths.sum

    /**
     * Throws on an empty heights array.
     */
    def getScreenHeight = heights.max
  }
}
