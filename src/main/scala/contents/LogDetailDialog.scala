/*
 * Shows a dialog listing up to five recent log files as a row of date radio buttons, displays the
 * chosen file's text in a scrolling area and copies it to the system clipboard. show builds the
 * box through createLogDetailDialog, which adds OK and copy buttons and hands the component a
 * callback that enables or disables the copy button. Picking a date calls loadDetail, which reads
 * the file on a background task and updates the text area and copy button through runOnUI.
 * onLayout puts the selector on top and the text area below it, and paint draws a border around
 * the text area.
 */
package contents

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.nio.file.Files

import assist.RadioRowValue
import ui._
import ui.UI._
import util._

object LogDetailDialog {
  private val boxSymbol = 'box
  private val okSymbol = 'ok
  private val clipboardSymbol = 'clipboard

  def show(tool:UITool):Unit = {
    // The close handler does nothing, because both buttons are handled in btnBase.onClick.
    tool.showBox(createLogDetailDialog()){case (d,c) => }
  }

  private def createLogDetailDialog():SimpleDialogBox = {
    val box = new SimpleDialogBox(true)
    box.title = "ログ詳細"
    box.btnBase.addItemC1(okSymbol, "OK")
    // The button is kept so the setClipEnable callback can switch it while a file loads.
    val clipboardBtn = box.btnBase.addItemSC2(clipboardSymbol, "クリップボードへコピー")

    val logDetail = new LogDetailDialog(
      setClipEnable = {enable =>
        clipboardBtn.isEnabled = enable
        clipboardBtn.repaint()
      }
    )
    box.contents = logDetail
    box.btnBase.onClick{ e =>
      e.target.id match {
        // Backquotes make the pattern compare against the symbol's value instead of binding a new
        // name.
        case `okSymbol` =>
          box.close(e.target)
        case `clipboardSymbol` =>
          logDetail.copyToClipboard()
        case _ =>
      }
    }
    box
  }
}

class LogDetailDialog(setClipEnable:(Boolean)=>Unit) extends StyleCompo {
  import LogDetailDialog._
  styleId = boxSymbol

  /** 領域間　余白 */
  val detailGap = 14
  /** ボーダー枠　余白 */
  val borderGap = 6

  /**
   * 日付の選択肢セレクター
   */
  val dateSelector = new RadioRowValue()
  append(dateSelector)
  /**
   * 明細エリア
   */
  val detail = new TextAreaWithScroller('logDetail){
    textArea.styleId = 'log_detail
    onLayout = {() =>
      textArea.parseToLines() // レイアウト前に必要
      textArea.doMeasure()
      oldLayout()
    }
  }
  append(detail)
  // 日付セレクターの中身の作成
  val items = LogScreen.getLogFileItems
  // With no log files the selector stays empty, no click handler is set and nothing is loaded.
  if (items.length > 0) {
    dateSelector.appendRow(items.map{ it => new RadioItem(Symbol(it.date), it.date) } )
    dateSelector.onClick{ e =>
      // The radio id may be null, and Option guards against that; ids were built as Symbol(date),
      // so date.name is matched back to the item's date string.
      Option(e.target.id).foreach{ date =>
        items.find{_.date == date.name}.foreach{ item =>
          loadDetail(item.filePath)
        }
      }
    }
    // items come newest first from getLogFileItems, so the head is the latest file; its load is
    // deferred by UI.delay rather than run in the constructor.
    dateSelector.setValue(Option(items.head.date))
    UI.delay(100){loadDetail(items.head.filePath)}
  }

  onMeasure = {() =>
    dateSelector.doMeasure()
    // Width is the selector's scroll width or 640, whichever is larger, plus horizontal padding;
    // the height is fixed at 400.
    val w = math.max(dateSelector.scroll.w, 640)
    (w + padding.left_right, 400)
  }

  onLayout = {() =>
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val h = client.h - padding.top_bottom
    dateSelector.doMeasure()
    dateSelector.doLayoutWith(w, -1)
    dateSelector.offset(x, y); y += dateSelector.client.h + detailGap
    detail.doMeasure()
    // The text area gets what is left below the selector, inset by borderGap on each side, e.g.
    // client height 400, padding 0 and selector height 30 give 400 - (30 + 14 + 12) = 344.
    detail.doLayoutWith(w - borderGap*2, h-(dateSelector.client.h+detailGap + borderGap*2))
    detail.offset(x + borderGap, y + borderGap);
  }

  /**
   * 明細を読み込んで表示する
   */
  private def loadDetail(filePath:java.nio.file.Path):Unit = {
    // Placeholder text is shown and copying is disabled until the background read finishes.
    detail.setText("ファイルを読み込んでいます・・・")
    detail.revalidate()
    setClipEnable(false)
    Task.runOnBackground {
      val file = new java.io.File(filePath.toString())
      // Files of 1048576 bytes or more throw here, which routes them to the error handler below.
      if (file.length >= 1048576) throw new Exception("ログファイルのサイズが1MBを超えています")
      // The whole file is decoded as Shift_JIS, the same encoding LogModel.loadPastLog uses.
      val log = new String(Files.readAllBytes(filePath), "shift-jis")
      runOnUI {
        detail.setText(log)
        detail.revalidate()
        setClipEnable(true)
      }
    } .error {
      // Every failure, including the size check, shows one generic message both in the area and as
      // a toast, and copying stays disabled.
      case e:Throwable =>
        runOnUI {
          val errMsg = "ファイルが大きすぎる、または問題があるため開けません"
          detail.setText(errMsg)
          detail.revalidate()
          tool.toast(Toast.forError(errMsg))
          e.printStackTrace()
        }
    }
  }

  /**
   * クリップボードへコピーする
   */
  def copyToClipboard():Unit = {
    val text = detail.getText
    val clipboard = Toolkit.getDefaultToolkit().getSystemClipboard()
    val selection = new StringSelection(text)
    // The StringSelection serves as both the contents and its own clipboard owner.
    clipboard.setContents(selection, selection)
    tool.toast(Toast.forMessage("クリップボードへコピーしました"))
  }

  override def paint(g:Graph) = {
    val x = padding.left
    var y = padding.top
    // y is recomputed the same way as in onLayout, so the border lines up with the detail offset.
    y += dateSelector.client.h + detailGap
    g.color = border
    // AWT drawRect covers width + 1 pixels, so subtracting 1 keeps the border within borderGap
    // around the text area.
    val borderW = detail.client.w + borderGap*2 - 1
    val borderH = detail.client.h + borderGap*2 - 1
    g.sg.drawRect(x, y, borderW, borderH)
  }
}
