/*
 * Runs the first step of an account transfer: the user picks a direction between the FX account
 * and one of the CFD accounts, sees current balances and ratios, and enters an amount. The content
 * fetches transfer info when attached and fires an event that enables the confirm button. Confirm
 * validates the choice and amount against the fetched withdrawable limits, builds Args and opens
 * the confirmation dialog. When that dialog reports a completed transfer, this dialog closes and
 * onExecute runs. Validation failures are shown as toasts, some with a link that opens the
 * account-opening page.
 */
package contents

import chart.trendline.TrendLineTool
import raptor.RCashFlowType
import raptor.RValueBuilder
import raptor.RInt
import raptor.Web
import ui._
import orderform.ValidateException

object AmountTransferInputDialog {
  def show(rootTool: UITool, onExecute: => Unit) {
    // 口座振替入力ダイアログの作成
    val dialogBox = new SimpleDialogBox(true)
    val dialog = new AmountTransferInputDialog()
    dialogBox.contents = dialog

    // タイトル
    dialogBox.title = "口座振替"

    // ボタンの設定
    dialogBox.btnBase.addItemC1('confirm, "確認")
    dialogBox.btnBase.addItemC2('cancel, "キャンセル")

    // 最初は非活性
    dialogBox.btnBase.get('confirm).get.isEnabled = false

    // デフォルトボタン
    dialogBox.defaultButton = 'confirm

    // ボタン処理
    dialogBox.btnBase.onClick { e =>
      e.target.id match {
        case null =>

        case Symbol("cancel") =>
          dialogBox.close(e.target)

        case Symbol("confirm") =>
          // Checks run in order: the commodity account must be open for a commodity direction, the
          // amount must be non-empty and non-zero, then it must not exceed the source account's
          // withdrawable limit. The first failure throws and skips the rest.
          try {
            // 妥当性の確認はエラーメッセージ付きの例外を投げる
            val selType = dialog.comboBox.selectedType
            if (!rootTool.raptor.isOpenCommodityAccount &&
              (Seq(RCashFlowType.RECEIPT_FX_FROM_COMCFD, RCashFlowType.TRANSFER_FX_TO_COMCFD).contains(selType))) {
              val isSrc = selType == RCashFlowType.RECEIPT_FX_FROM_COMCFD
              val dest = if (isSrc) "振替元" else "振替先"
              // The message says whether the commodity account is the transfer source or
              // destination.
              throw new ValidateLinkException(dest + "のLION CFD口座が開設されていません。", "CFD口座の開設はこちらから")
            }

            val value = dialog.transferAmountView.valueInput.valueAsLongOpt match {
              case None => throw new ValidateException("正しい口座振替依頼金額を入力してください。")
              case Some(0) => throw new ValidateException("正しい口座振替依頼金額を入力してください。")
              case Some(value) => value
            }

            // 出金可能額を超えない
            dialog.comboBox.selectedType match {
              case tpe if (Seq(RCashFlowType.TRANSFER_FX_TO_SECCFD, RCashFlowType.TRANSFER_FX_TO_COMCFD).contains(tpe)) => {
                if (value > dialog.dtoGet.fxBondWithdrawalPossibleAmount.asLong) {
                  throw new ValidateException("FX口座出金可能額を超えないように入力してください。")
                }
              }

              case tpe if (Seq(RCashFlowType.RECEIPT_FX_FROM_SECCFD).contains(tpe)) => {
                if (value > dialog.dtoGet.cfdBondWithdrawalPossibleAmount.asLong) {
                  throw new ValidateException("証券CFD口座出金可能額を超えないように入力してください。")
                }
              }

              case tpe if (Seq(RCashFlowType.RECEIPT_FX_FROM_COMCFD).contains(tpe)) => {
                // Reaching this case means the first check found the commodity account reported
                // open.
                if (value > dialog.dtoGet.cfdCmdBondWithdrawalPossibleAmount.get.asLong) {
                  throw new ValidateException("商品CFD口座出金可能額を超えないように入力してください。")
                }
              }

              case _ =>
            }

            // The raw input text, not the parsed value, is carried to the confirm request.
            val transferAmount = dialog.transferAmountView.valueInput.text

            val args = new Args(
              cashFlowType = dialog.comboBox.selectedType,
              transferAmount = transferAmount,
              dtoGet = dialog.dtoGet)

            val dialog2 = AmountTransferConfirmDialog.create(args)
            // onExecute is by-name, so it is evaluated here each time a transfer completes.
            dialog2.on('cfdExecuteBondTransfer) { e =>
              dialogBox.close(e.target)
              onExecute
            }
            dialogBox.tool.showBox(dialog2) { (dialogBox2, compo) =>
              // なにもしない
            }
          } catch {
            // This case must stay before the ValidateException case, since the link exception is a
            // subclass and would otherwise be caught there without its link.
            case e: ValidateLinkException =>
              dialog.tool.toast(Toast.forErrorWithLinkNoClose(e.getMessage, e.getLinkText) {
                rootTool.openBrowserByOTS("/condor-server-ws/services/oneTimeService/getOneTimeUrlCfdOpenAccount")
              })

            case e: orderform.ValidateException =>
              // エラーの場合はトースト表示
              dialog.tool.toast(Toast.forError(e.getMessage))
          }

        case _ =>
      }
    }

    // Fired by the content after dtoGet is stored, which is what lets validation read dtoGet.
    dialogBox.on('cfdGetBondTransferInfo) { e =>
      dialogBox.btnBase.get('confirm).get.isEnabled = true
      dialogBox.revalidate
    }

    // ダイアログボックス表示
    rootTool.showBox(dialogBox) { (dialogBox, compo) =>
      // なにもしない
    }
  }

  // エラーメッセージとリンクテキストを返す妥当性エラー例外
  // ボタン処理で使用する
  class ValidateLinkException(mes: String, linkMes: String) extends orderform.ValidateException(mes) {
    /**
     * Link text shown beside the message in the error toast.
     */
    def getLinkText() = linkMes
  }
}

/**
 * 口座振替入力ダイアログ
 */
class AmountTransferInputDialog extends Compo {

  // コンボラベル
  val comboLabel = Label("振替口座選択", 'label)
  append(comboLabel)

  // コンボボックス
  val comboBox = new TypeSelect()
  append(comboBox)

  // 口座ステータスビュー
  private val accountStatusView = new AccountStatusView()
  append(accountStatusView)

  // 口座振替依頼金額
  private val transferAmountView = new AccountStatusRowView("口座振替依頼金額", true, "円")
  append(transferAmountView)

  // 取得したデータ
  private var dtoGet: BondTransferDtoGet = null

  // 開いたときにカーソルを移動する
  transferAmountView.valueInput.focus

  onMeasure = { () =>
    val w = 330
    val h = 260
    (w, h)
  }

  padding(10, 10, 0, 0)

  onLayout = { () =>
    var x = padding.left
    var y = padding.top

    comboLabel.doMeasure
    comboLabel.doLayout
    comboLabel.offset(x, y)
    y += comboLabel.client.h + 10

    comboBox.doMeasure
    comboBox.doLayoutWith(
      client.w - padding.left_right - 12,
      24)
    comboBox.offset(x, y)
    y += comboBox.client.h + 10

    accountStatusView.doMeasure
    accountStatusView.doLayout
    accountStatusView.offset(x, y)
    y += accountStatusView.client.h + 20

    transferAmountView.doMeasure
    transferAmountView.doLayout
    transferAmountView.offset(x, y)
    x += 110
    y += transferAmountView.client.h + 10

  }

  /**
   * Without a securities CFD account, the CFD rows show the not-opened text, input is disabled and
   * no info is fetched, so the confirm event never fires and confirm stays disabled. Otherwise
   * info is fetched only once per dialog.
   */
  override def onAttached() {
    // CFD口座が閉じている場合はメッセージ
    if (!tool.raptor.isOpenSecAccount) {
      accountStatusView.setFXOnlyAccount
      transferAmountView.valueInput.isEnabled = false

      tool.toast(Toast.forErrorWithLinkNoClose(
          "LION CFD口座が開設されていません。",
          "CFD口座の開設はこちらから") {
            tool.openBrowserByOTS("/condor-server-ws/services/oneTimeService/getOneTimeUrlCfdOpenAccount")
          })
    } else if (dtoGet == null) {
      getDtoGet()
    }
  }

  // 口座振替情報の取得
  private def getDtoGet() {

    // トースト表示
    val popup = tool.toast(Toast.forProgress("データ取得中"))

    var tempDto: BondTransferDtoGet = null
    val param = Map(
      "sessionId" -> tool.raptor.userInfoDto("sessionId"))
    tool.raptor.pull(new Web.Request(
      "/condor-server-ws/services/cfdBondTransferService/cfdGetBondTransferInfo",
      param,
      { res =>

        val bondTransferDto = {
          val builder = new RValueBuilder(tool.raptor)
          builder.src = res("bondTransferDto").asInstanceOf[Map[String, _]]
          builder
        }

        // Amounts arrive as strings with thousands separators, e.g. "1,234,567" becomes 1234567.
        // An empty commodity field becomes None, which the status view shows as not opened. The
        // timestamp is the current server time, not a response field.
        tempDto = new BondTransferDtoGet(
          fxBondWithdrawalPossibleAmount =
            RInt(bondTransferDto.getAsString("fxBondWithdrawalPossibleAmount").replace(",", "").toLong),
          cfdBondWithdrawalPossibleAmount =
            RInt(bondTransferDto.getAsString("cfdBondWithdrawalPossibleAmount").replace(",", "").toLong),

          cfdCmdBondWithdrawalPossibleAmount =
            if (bondTransferDto.getAsString("cfdCmdBondWithdrawalPossibleAmount").isEmpty) None
            else Some(RInt(bondTransferDto.getAsString("cfdCmdBondWithdrawalPossibleAmount").replace(",", "").toLong)),

          fxValidRatio = bondTransferDto.getAsDecimal("fxValidRatio"),
          cfdValidRatio = bondTransferDto.getAsDecimal("cfdValidRatio"),
          cfdCmdValidRatio =
            if (bondTransferDto.getAsString("cfdCmdValidRatio").isEmpty) None
            else Some(bondTransferDto.getAsDecimal("cfdCmdValidRatio")),

          dateTime = tool.raptor.nowOnServerTime)
      }))
      .`then` { _ =>
        UI.runOnUI {
          popup.close()

          // 取得したデータを格納する
          dtoGet = tempDto
          fireEvent(Event('cfdGetBondTransferInfo, this, null))

          // ステータスを書き替える
          accountStatusView.setValues(dtoGet)

          revalidate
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
          tool.toast(Toast.forError(msg))
        }
      }
  }

  /**
   * 区分選択
   */
  class TypeSelect extends TrendLineTool.SelectableComboButton with Popupper {

    import ui.Style._
    import ui.UI._

    styleId = 'cashflow_combo
    selected = true

    // 選択可能な項目
    val selectableTypes = Seq(
      RCashFlowType.TRANSFER_FX_TO_SECCFD,
      RCashFlowType.TRANSFER_FX_TO_COMCFD,
      RCashFlowType.RECEIPT_FX_FROM_SECCFD,
      RCashFlowType.RECEIPT_FX_FROM_COMCFD)

    // 選択している項目
    var selectedType: RCashFlowType = selectableTypes(0)

    // 推奨サイズを返す
    override protected def preferredWidth = {
      // The preferred width is the widest option text under the current font metrics.
      selectableTypes.map { tp => tool.stringWidth(fm, tp.text) }.max
    }

    // Paintを上書きする
    override def paint(g: Graph) {
      val (x, y, w, h) = (
        padding.left, padding.top,
        client.w - padding.left_right, client.h - padding.top_bottom)

      // 囲み線
      g.color = getBorderColor
      g.drawRoundRect(x, y, w, h)

      // アイコン
      val iconx = w - 24
      // Icon image index by state: 2 when disabled, 1 when pressed, 3 on rollover, otherwise 0.
      // The icon sits 24 px from the right and is centred vertically.
      val n =
        if (!isEnabled) 2
        else if (isPress) 1
        else if (isRollover) 3
        else 0

      launchImg(n).paintIcon(tool.swing, g.sg, iconx, y + (h - imgHeight) / 2)

      // 選択している値
      if (selectedType != null) {
        val (x, y, w, h) = (gapL, 0, client.w, client.h)
        g.font = font
        g.color = getTextColor
        g.draw(selectedType.text, x + 4, y, w, h, LEFT, CENTER)
      }
    }

    // 押下時に選択メニューを表示する
    onPress { e =>

      // The menu is rebuilt on every press, with each item id set to its type's code so a click
      // can be parsed back with RCashFlowType.parse.
      val m = new Menu()

      // 選択可能な項目をメニューに追加する
      selectableTypes.foreach { tp =>
        m.addSelectableItem(Symbol(tp.code.toString), tp.text)
      }

      // Marks as selected the item whose id equals the current type's code.
      m.children
        .collect { case x: MenuItem => x }
        .foreach { a => a.isSelected = a.id.name == selectedType.code.toString }

      m.onClick { e =>
        // Clicks on non-item children leave the choice unchanged but still close the popup.
        if (e.target.isInstanceOf[MenuItem]) selectedType = RCashFlowType.parse(e.target.id.name)
        hidePopup
        repaint
      }

      pulldown(new Popup(m))
    }

  }
}
