/*
 * Shows the must-read notices stored on tool.raptor in a dialog with a list above a detail view,
 * and records which ones the user has confirmed. show turns the headlines into sorted rows and
 * opens the dialog. When the close button is pressed, it either refuses to close while an
 * unchecked notice is past its deadline, or posts updateReadStatus for every checked row and then
 * clears the stored headlines. The MustReadInfoDialog class lays out the table and the detail
 * view. It fetches each selected notice's HTML detail from the server and keeps the single
 * confirmation checkbox in step with the selected row's isConf flag.
 */
package contents

import contents.MustReadInfoList._
import raptor.{MustReadInfoHeadLine, RDate, Web}
import ui._
import util.{Completer, Config, Log, MFuture}

object MustReadInfoDialog extends Log {

  /**
   * 重要なお知らせを表示
   *
   * @param tool UIツール
   * @param onClose ダイアログを閉じる時のハンドラ
   */
  def show(tool: UITool, onClose: () => Unit): Unit = {
    // With no headlines the dialog is never built, and onClose runs at once so the caller can
    // carry on.
    if (tool.raptor.mustReadInfoHeadLines.isEmpty) {
      onClose()
      return
    }
    // Server time decides which deadlines have passed, both for the renderer's warning icons and
    // for the close check.
    val now = tool.raptor.nowOnServerTime()
    val rowData = convertRowData(tool.raptor.mustReadInfoHeadLines)
    if (rowData.isEmpty) {
      onClose()
    } else {
      val nowDate = now.toRDate()
      val dialogContents = new MustReadInfoDialog(nowDate)
      dialogContents.setRowData(rowData)
      val dialog = new SimpleDialogBox(false)
      dialog.title    = "重要なお知らせ"
      dialog.contents = dialogContents
      dialog.btnBase.addItemC1('close, "閉じる")

      // Only the close button is handled; any other id falls through to the empty case.
      dialog.btnBase.onClick {ev =>
        // Closes the progress toast once every request has finished, whether it succeeded or
        // failed; the requests run side by side, so they may finish in any order.
        var doneCount = 0
        def checkLast(target: Seq[MustReadInfoRowData], toast: Toast): Unit = {
          doneCount += 1
          if (doneCount == target.length)
            UI.runOnUI {
              toast.close()
            }
        }

        Option(ev.target.id) match {
          case Some('close) =>
            // A row blocks closing when it is unchecked and its deadline is strictly before
            // nowDate; a deadline equal to nowDate does not block.
            val limitData = dialogContents.table.model.iterator.filter {
              case data: MustReadInfoRowData =>
                !data.isConf && isOverLimitDate(data.data.confirmationDeadline, nowDate)
            }
            // The block is skipped when Config.isDaikou is set or when the last detail fetch
            // failed (hasError), so a notice whose text could not be shown does not keep the
            // dialog open.
            if (!Config.isDaikou && limitData.nonEmpty && !dialogContents.hasError) {
              // 確認期限を過ぎた未確認のお知らせがある場合はエラーを表示
              DialogBox.showErrorMessage(dialog.tool,
                """確認期限を過ぎたお知らせがあります。
                    |内容をご確認のうえ、チェックを入れてください。""".stripMargin)
            } else {
              // チェック済みデータの更新
              val target = dialogContents.table.model.iterator.withFilter {
                // Only checked rows are posted; the withFilter and collect steps narrow the
                // model's rows to MustReadInfoRowData.
                case row: MustReadInfoRowData => row.isConf
              }.collect {
                case row: MustReadInfoRowData => row
              }.toSeq
              if (0 < target.length) {
                // One progress toast covers every post, and checkLast closes it after the last
                // completion. For example, with three checked rows it closes on the third reply,
                // whether that reply succeeded or failed.
                val toast = tool.toast(Toast.forProgress("重要なお知らせデータ更新中"))
                target.foreach {row =>
                  updateReadStatus(tool, row.data.informationId).`then` {_ =>
                    checkLast(target, toast)
                  }.error {e =>
                    checkLast(target, toast)
                    e match {
                      case e: Web.PostError =>
                        err("PostError to update must read information status", e)
                        tool.toast(Toast.forError(
                          s"重要なお知らせのステータスの更新に失敗しました。\n ${tool.getErrorMessage(e)}"))
                      case e =>
                        err("Failed to update must read information status", e)
                    }
                  }
                }
              }
              // The dialog closes at once without waiting for the posts, so failures appear later
              // as error toasts.
              onClose()
              dialog.close(ev.target)
              // Clearing the headlines makes any later show call go straight to onClose.
              tool.raptor.mustReadInfoHeadLines = Seq.empty
            }
          case _ =>
        }
      }
      // The result handler is empty because all closing work happens in the button handler above.
      tool.showBox(dialog) { case (_, _) => }
    }
  }

  /**
   * 重要なお知らせ読み状態更新
   *
   * @param tool UIツール
   * @param informationId 情報ID
   * @return 更新完了のFuture
   */
  private def updateReadStatus(tool: UITool, informationId: String): MFuture = {
    // Wraps the request in an MFuture that is completed inside UI.runOnUI, so the then and error
    // handlers in show run their toast work from there.
    val comp = new Completer
    // The response body is ignored; only success or failure matters.
    tool.raptor.pull(new Web.Request(
        service = "/condor-server-ws/services/mustReadInformationService/updateReadStatus",
        param = Map(
          "informationId" -> informationId,
          "sessionId" -> tool.raptor.userInfoDto("sessionId")), callback = {_ => ()
    })).`then` {_ =>
      UI.runOnUI {
        comp.complete(())
      }
    }.error {e =>
      UI.runOnUI {
        comp.completeError(e)
      }
    }
    comp.future
  }
}

/**
 * 重要なお知らせを表示するダイアログ
 */
class MustReadInfoDialog(now: RDate) extends StyleCompo with Log {
  /**
   * Set when the selection changes and cleared by the next onLayout, which scrolls the table to
   * the selected row.
   */
  private var needAdjustScrool = false

  onMeasure = () => (600, 400)

  styleId = 'contents
  padding(0, 0, 0, 30)

  val model = new MustReadInfoListModel
  val table = new Table
  table.model = model
  // The renderer gets the same server time, so its overdue icons agree with the close check.
  table.rowRenderFactory = new MustReadInfoRowRenderFactory(table, now)
  Table.prepareSingleSelection(table)

  // 直前に選択されていた行（選択変更の判定用）
  private[this] var lastSelected: Option[Any] = None
  // Acts only when the selected headline differs from the previous one, so repeated select events
  // for the same row neither refetch the detail nor reset the checkbox.
  table.onSelect {_ =>
    val selected = table.selection.headOpt
    selected match {
      case Some(sel: MustReadInfoHeadLine) =>
        if (selected != lastSelected) {
          // 選択した重要なお知らせの詳細を表示
          showMustReadInfoDetail(sel)
          // One checkbox serves every row, so it is reloaded from the newly selected row's isConf;
          // a missing row leaves it unchecked.
          confCheckBox.isCheck = model.getByID(sel).exists {
            case r: MustReadInfoRowData => r.isConf
          }
          needAdjustScrool = true
        }
      case _ =>
    }
    lastSelected = selected
  }

  // 選択した重要なお知らせの詳細
  val detailView  = new HtmlView {
    styleId = 'list_detail
    padding(12, 12, 12, 12)
    isBorderPaint = false
  }
  // 詳細のスクロール領域
  val detailScroller = new Scroller(detailView) {
    isVisible = true
  }

  // チェック時の注意文
  val confTxt = Label("※こちらにチェックした状態で画面を閉じると次回以降この内容は表示されません。",
    'black_label)
  // 確認完了チェックボックス
  val confCheckBox = new CheckBox('confCheck, Attr('text -> "内容を確認し、理解しました。"))
  // Copies the checkbox state into the selected row's isConf, which the close handler later reads,
  // then revalidates the table.
  confCheckBox.onClick {ev =>
    table.selection.headOpt.foreach {
      case line: MustReadInfoHeadLine =>
        table.model.getByID(line).foreach {
          case rd: MustReadInfoRowData => rd.isConf = confCheckBox.isCheck
        }
    }
    table.revalidate()
  }

  /**
   * 画面部品再配置
   */
  onLayout = {() =>
    var x = padding.left
    var y = padding.top
    val (w, h) = (client.w - padding.left_right, client.h - padding.top_bottom)
    val gapY = 8

    split.doMeasure()
    // The split gets the space left after the notice label, the checkbox and two gaps.
    split.doLayoutWith(w, h - confTxt.client.h - confCheckBox.client.h - gapY * 2)
    // For example, with h = 400 and a label and a checkbox each 20 high, the split gets 400 - 20 -
    // 20 - 16 = 344.
    split.offset(x, y)
    y += split.client.h + gapY

    confTxt.doMeasure()
    confTxt.doLayout()
    // The label is indented 12 and the checkbox 7 from the left padding.
    confTxt.offset(x+12, y)
    y += confTxt.client.h + gapY

    confCheckBox.doMeasure()
    confCheckBox.doLayout()
    confCheckBox.offset(x+7, y)

    // Scrolling runs here, after the split has its size, and the flag is cleared so it happens
    // once per selection change.
    if (needAdjustScrool) {
      table.selection.headOpt.foreach {id => table.adjustScroll(id)}
      needAdjustScrool = false
    }
  }

  // 分割画面(上段：重要なお知らせリスト, 下段：重要なお知らせ詳細)
  val split = Split.vertical2(table, detailScroller)
  split.ratio = 0.45
  append(split)
  append(confTxt)
  append(confCheckBox)

  /**
   * 初期表示設定
   */
  override def onAttached(): Unit = {
    super.onAttached()
    // Selects the first row by its headline, since rows are identified by their headline; an empty
    // model leaves nothing selected.
    model.infoList.headOption match {
      case Some(row) =>
        table.selection.set(row.data)
        table.revalidate()
      case None =>
    }
  }

  /**
   * 使用しなくなった場合の処理
   */
  def onPause(): Unit = {
  }

  // ダイアログをエラー状態にする(エラーがあった場合、閉じる時メッセージを表示しない)
  private[contents] var hasError: Boolean = false

  // 最後に詳細を要求したお知らせ
  private[this] var detailNotice: Option[MustReadInfoHeadLine] = None

  /**
   * 一覧に表示するデータの設定
   */
  def setRowData(rowData : Seq[MustReadInfoRowData]) = {
    // Replaces the whole list, and fireDataChange lets the table pick up the new rows.
    model.infoList.clear()
    model.infoList ++= rowData
    model.fireDataChange()
  }

  /**
   * 重要なお知らせの詳細の表示
   *
   * @param notice 重要なお知らせデータ
   */
  def showMustReadInfoDetail(notice: MustReadInfoHeadLine):Unit = {
    // The label and checkbox stay hidden until the detail arrives, so a notice can only be
    // confirmed while its text is shown; hasError is reset for each new notice.
    detailView.setHtmlText("詳細取得中")
    detailScroller.isVisible = true
    confTxt.isVisible = false
    confCheckBox.isVisible = false
    hasError = false
    // detailNotice records the latest request, and the contains checks below drop replies for any
    // earlier notice. For example, if the user selects A and then B, a late reply for A is
    // ignored.
    detailNotice = Some(notice)
    var tmp : String = null
    tool.raptor.pull(new Web.Request(
        service = "/condor-server-ws/services/mustReadInformationService/getMustReadInformationDetail",
        param = Map(
          "informationId" -> notice.informationId,
          "informationDataType" -> MustReadInfoDataType.Tagged.code,
          "sessionId" -> tool.raptor.userInfoDto("sessionId")), callback = {
      // The callback stores the content in tmp, and the then handler copies it into the view.
      result => tmp = result("informationContent").asInstanceOf[String]
    })).`then` {_ =>
      UI.runOnUI {
        if (detailNotice.contains(notice)) {
          detailView.setHtmlText(tmp)
          confTxt.isVisible = true
          confCheckBox.isVisible = true
          revalidate()
        }
      }
    }.error { e => if (detailNotice.contains(notice)) e match {
      case e: Web.PostError =>
        UI.runOnUI {
          detailView.setHtmlText("詳細データの取得に失敗しました")
        }
        err("PostError to get must read information detail", e)
        hasError = true
        tool.toast(Toast.forError(
          s"重要なお知らせの情報の取得に失敗しました。\n ${tool.getErrorMessage(e)}"))
      case e =>
        UI.runOnUI {
          detailView.setHtmlText("詳細データの取得に失敗しました")
        }
        hasError = true
        err("Failed to get must read information detail", e)
    }}
  }

  /**
   * テーブルと詳細部分の枠線を描画
   */
  override def paint(g: UI.Graph): Unit = {
    super.paint(g)
    // The first child of the split is the table. The frame starts at the table's bottom edge and
    // spans the detail view, label, checkbox and bottom padding.
    val tableCompo = split.children.next
    g.color = detailView.border
    g.sg.drawRect(
      tableCompo.offset.x,
      tableCompo.offset.y + tableCompo.client.h,
      tableCompo.client.w - 1,
      detailScroller.client.h + confTxt.client.h + confCheckBox.client.h + padding.bottom
    )
  }
}
