/*
 * Shows the confirmation step of an account transfer. create wraps the content in a dialog box
 * whose execute button stays disabled until the content has fetched the server's confirmation data
 * and fired its confirm event. When attached, the content displays the pre-transfer account status
 * from Args and requests the confirmed amount and post-withdrawal ratio. execute then submits that
 * confirmed amount. On success it fires an execute event and closes the box; on failure it fires
 * an error event that re-enables the button.
 */
package contents

import raptor.RValueBuilder
import raptor.Web
import ui._

/**
 * 口座振替確認ダイアログ
 */
object AmountTransferConfirmDialog {

  def create(args: Args) = {
    // 口座振替確認ダイアログの作成
    val dialogBox = new SimpleDialogBox(true)
    val dialog = new AmountTransferConfirmDialog(args)
    dialogBox.contents = dialog

    // タイトル
    dialogBox.title = "口座振替確認"

    // ボタンの設定
    dialogBox.btnBase.addItemC1('execute, "振替依頼")
    dialogBox.btnBase.addItemC2('cancel, "戻る")

    // 最初は非活性
    dialogBox.btnBase.get('execute).get.isEnabled = false

    // デフォルトボタン
    dialogBox.defaultButton = 'execute

    // ボタン処理
    dialogBox.btnBase.onClick { e =>
      e.target.id match {
        case null =>

        case Symbol("cancel") =>
          dialogBox.close(e.target)

        case Symbol("execute") =>
          // 実行中はボタンを非活性にする
          dialogBox.btnBase.get('execute).get.isEnabled = false
          dialogBox.revalidate

          dialog.execute(dialogBox, e.target)

        case _ =>
      }
    }

    // 確認で非同期の確認処理が終わる
    dialogBox.on('cfdConfirmBondTransfer) { e =>
      dialogBox.btnBase.get('execute).get.isEnabled = true
      dialogBox.revalidate
    }

    // 依頼でエラーの場合はボタンを押せるようにする
    dialogBox.on('cfdExecuteBondTransferError) { e =>
      dialogBox.btnBase.get('execute).get.isEnabled = true
      dialogBox.revalidate
    }

    dialogBox
  }
}

class AmountTransferConfirmDialog(args: Args) extends StyleCompo {
  styleId = 'dialogbox

  // 依頼内容
  private val detailsView = new ConfirmRowView("依頼内容", args.detailsValue)
  append(detailsView)

  // 出金口座
  private val withdrawalAccountView = new ConfirmRowView("出金口座", args.withdrawalAccountValue)
  append(withdrawalAccountView)

  // 出金額
  private val amountView = new ConfirmRowView("出金額", "円")
  // The unit passed here is only the initial value; it is replaced with the formatted amount and
  // unit once confirmation data arrives.
  append(amountView)

  // 出金後有効比率
  private val effectiveRatioView = new ConfirmRowView("出金後有効比率", "%")
  append(effectiveRatioView)

  /**
   * Time the account status was fetched, taken from the server clock when the input dialog built
   * its data.
   */
  private val dateTimeStr = args.dtoGet.dateTime.toMDHMS

  private val accountStatusLabel = Label(s"振替前口座状態（最終更新 $dateTimeStr）")
  append(accountStatusLabel)

  // 口座状況ビュー
  private val accountStatusView = new AccountStatusView()
  append(accountStatusView)

  private var dtoConfirm: BondTransferDtoConfirm = null

  onMeasure = { () =>
    val w = 360
    val h = 310
    (w, h)
  }

  padding(10, 0, 0, 0)

  private val gap = 5

  private var dividerY = 0

  onLayout = { () =>
    var x = padding.left
    var y = padding.top

    detailsView.doMeasure
    detailsView.doLayout
    detailsView.offset(x, y)
    y += detailsView.client.h + gap

    withdrawalAccountView.doMeasure
    withdrawalAccountView.doLayout
    withdrawalAccountView.offset(x, y)
    y += withdrawalAccountView.client.h + gap

    amountView.doMeasure
    amountView.doLayout
    amountView.offset(x, y)
    y += amountView.client.h + gap

    effectiveRatioView.doMeasure
    effectiveRatioView.doLayout
    effectiveRatioView.offset(x, y)

    // 罫線の位置
    dividerY = y + effectiveRatioView.client.h + 15
    y = dividerY + 15

    accountStatusLabel.doMeasure
    accountStatusLabel.doLayout
    accountStatusLabel.offset(x, y)

    // 直線より下は少し右に寄せて
    x += 20
    y += accountStatusLabel.client.h + 20

    accountStatusView.doMeasure
    accountStatusView.doLayout
    accountStatusView.offset(x, y)
  }

  // 開いたときに
  // (1) 口座状況を表示
  // (2) 確認データを取得する
  override def onAttached() {
    super.onAttached
    accountStatusView.setValues(args.dtoGet)

    // The guard stops the confirm request from repeating when the content is attached again after
    // data has arrived.
    if (dtoConfirm == null) {
      getDtoConfirm()
    }
  }

  // 罫線を描く
  override def paint(g: UI.Graph) {
    g.color = border
    g.sg.fillRect(0, dividerY, client.w, 1)
  }

  /**
   * 振替依頼確認
   */
  private def getDtoConfirm() {

    // トースト表示
    val popup = tool.toast(Toast.forProgress("データ取得中"))

    // Filled by the response callback and read only after the request resolves, then published on
    // the UI thread.
    var tempDtoConfirm: BondTransferDtoConfirm = null
    val param = Map(
      "sessionId" -> tool.raptor.userInfoDto("sessionId"),
      "bondTransferDto" -> Map(
        "cashFlowType" -> args.cashFlowType.code,
        "transferAmount" -> args.transferAmount))

    tool.raptor.pull(new Web.Request(
      "/condor-server-ws/services/cfdBondTransferService/cfdConfirmBondTransfer",
      param,
      { res =>

        val bondTransferDto = {
          val builder = new RValueBuilder(tool.raptor)
          builder.src = res("bondTransferDto").asInstanceOf[Map[String, _]]
          builder
        }

        tempDtoConfirm = new BondTransferDtoConfirm(
          bondTransferDto.getAsInt("transferAmount"),
          bondTransferDto.getAsDecimal("validRatio"))
      }))
      .`then` { _ =>
        UI.runOnUI {
          popup.close()

          // 取得したデータを格納する
          dtoConfirm = tempDtoConfirm
          // Fired before the rows are filled; the dialog box listens for this to enable the
          // execute button.
          fireEvent(Event('cfdConfirmBondTransfer, this, null))

          // 確認データを格納
          val amountValue = s"${tool.raptor.fmtForUI(dtoConfirm.transferAmount)} 円"
          amountView.updateValue(amountValue)

          val effectiveRatioValue = s"${tool.raptor.fmtForUI(dtoConfirm.validRatio)} %"
          effectiveRatioView.updateValue(effectiveRatioValue)

          revalidate
        }
      }
      .error { err =>
        // エラー内容を自分でエラー表示する
        val msg = err match {
          // A null error yields an empty toast message; server post errors are turned into their
          // user-facing text.
          case null => ""
          case e: Web.PostError => tool.getErrorMessage(e)
          case _ => err.toString
        }
        UI.runOnUI {
          popup.close()
          tool.toast(Toast.forError(msg))
        }
      }

  }

  /**
   * 振替依頼実行
   */
  def execute(dialogBox: SimpleDialogBox, compo: Compo) {

    // トースト表示
    val popup = tool.toast(Toast.forProgress("振替依頼送信中"))

    val param = Map(
      "sessionId" -> tool.raptor.userInfoDto("sessionId"),
      "bondTransferDto" -> Map(
        "cashFlowType" -> args.cashFlowType.code,
        "transferAmount" -> dtoConfirm.transferAmount.toString))

    var cashFlowId: String = null
    tool.raptor.pull(new Web.Request(
      "/condor-server-ws/services/cfdBondTransferService/cfdExecuteBondTransfer",
      param,
      { res =>

        val bondTransferDto = {
          val builder = new RValueBuilder(tool.raptor)
          builder.src = res("bondTransferDto").asInstanceOf[Map[String, _]]
          builder
        }

        cashFlowId = bondTransferDto.getAsString("cashFlowId")
      }))
      .`then` { _r =>
        UI.runOnUI {
          popup.close()

          // 依頼完了のイベントを通知する
          fireEvent(Event('cfdExecuteBondTransfer, this, null))

          tool.toast(Toast.forMessage(s"受付番号【${cashFlowId}】 振替依頼を受け付けました"))

          // 依頼完了しているのでダイアログを閉じる
          dialogBox.close(compo)
        }
      }
      .error { err =>
        // エラー内容を自分でエラー表示する
        val msg = err match {
          case null => ""
          case e: Web.PostError => tool.getErrorMessage(e)
          case _ => err.toString
        }
        UI.runOnUI {
          popup.close()
          // Lets create re-enable the execute button so the user can retry.
          fireEvent(Event('cfdExecuteBondTransferError, this, null))
          tool.toast(Toast.forError(msg))
        }
      }

  }
}
