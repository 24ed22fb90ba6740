/*
 * Builds a withdrawal-request dialog whose panel shows the available amount and takes a requested
 * amount. The panel fetches the available amount from the bond transfer service the first time it
 * is attached, then fires onBondTransferGet. `show` wraps the panel in a dialog box and keeps the
 * confirm button disabled until that event arrives. On confirm, the amount is checked against the
 * fetched limit and sent to the confirm service; a PIN step runs only when withdrawal MFA is on,
 * and then CashFlowPayConfirm takes over. Errors re-enable the button, and a missing secure
 * password leads to a registration prompt.
 */
package contents

import scala.collection.mutable.HashMap
import orderform.ValidateException
import ui._
import util._
import app._
import raptor.RCashFlowType
import raptor.Web

class CashFlowPayDialog extends StyleCompo {
  import CashFlowPayDialog._

  /**
   * Result of the first fetch. It stays null until onOk in getBondTransferGet assigns it on the UI
   * thread; both the available-amount label and inputValid read it.
   */
  var transferInfo: RaptorDataBondTransferGetDto = null

  val labelPossibleTitle = Label("出金可能額", labelSymbol)
  append(labelPossibleTitle)

  /**
   * The label takes a function rather than a string, so its text is recomputed from transferInfo
   * and is empty until the fetch completes.
   */
  val labelPossibleAmount = new Label(getInfoPossibleAmount _, blackLabelSymbol, Style.RIGHT)
  append(labelPossibleAmount)

  val labelPossibleUnit = Label("円", blackLabelSymbol)
  append(labelPossibleUnit)

  val labelAmountTitle = Label("出金依頼額", labelSymbol)
  append(labelAmountTitle)

  val inputAmount = TextInput.forNumber(inputAmountSymbol, "", 12, "入力してください")
  append(inputAmount)
  inputAmount.focus

  val labelAmountUnit = Label("円", blackLabelSymbol)
  append(labelAmountUnit)

  // Fixed content size in pixels; the two rows laid out below must fit inside it.
  onMeasure = () => (280, 70)

  // Lays out two rows: a title at width 90, a value at width 120, then the unit label. Each row
  // advances xw by the previous child's width plus a 5-pixel gap. The second row starts below the
  // first by the unit label's height plus 5.
  onLayout = () => {
    val x = padding.left
    var y = padding.top + 10
    var xw = x
    labelPossibleTitle.doMeasure
    labelPossibleTitle.doLayoutWith(90, 20)
    labelPossibleTitle.offset(x, y)
    xw = x + labelPossibleTitle.client.w + 5

    labelPossibleAmount.doMeasure
    labelPossibleAmount.doLayoutWith(120, 20)
    labelPossibleAmount.offset(xw, y)
    xw += labelPossibleAmount.client.w + 5

    labelPossibleUnit.doMeasure
    labelPossibleUnit.doLayoutWith(-1, 20)
    labelPossibleUnit.offset(xw, y)

    y += labelPossibleUnit.client.h + 5

    labelAmountTitle.doMeasure
    labelAmountTitle.doLayoutWith(90, 20)
    labelAmountTitle.offset(x, y)
    xw = x + labelAmountTitle.client.w + 5

    inputAmount.doMeasure
    inputAmount.doLayoutWith(120, 20)
    inputAmount.offset(xw, y)
    xw += inputAmount.client.w + 5

    labelAmountUnit.doMeasure
    labelAmountUnit.doLayoutWith(-1, 20)
    labelAmountUnit.offset(xw, y)
  }

  private def getInfoPossibleAmount: String = {
    Option(transferInfo).map { a =>
      tool.raptor.fmtForUI(a.paymentPossibleAmount)
    } getOrElse ("")
  }

  // Loads the transfer info the first time the dialog is attached
  override def onAttached = {
    if (transferInfo == null) {
      getBondTransferGet
    }
  }

  /**
   * Returns true only when the input parses, is non-zero and is not above paymentPossibleAmount.
   * For example, with 50000 available, 50000 passes and 50001 fails. Each failure throws
   * ValidateException, which is caught here and shown as an error toast, so callers only see
   * false.
   */
  def inputValid: Boolean = {
    try {
      inputAmount.valueAsLongOpt match {
        case None => throw new ValidateException("正しい出金依頼額を入力してください。")
        case Some(a) => {
          if (a == 0) {
            throw new ValidateException("正しい出金依頼額を入力してください。")
          }
          if (a > transferInfo.paymentPossibleAmount.asLong) {
            throw new ValidateException("出金可能額を超えないように入力してください。")
          }
        }
      }
      true
    } catch {
      case e: ValidateException => {
        tool.toast(Toast.forError(e.getMessage))
        false
      }
    }

  }

  /**
   * Shows a progress toast, posts the session id, and parses bondTransferDto into temp inside the
   * response handler. transferInfo, the event and the revalidate are updated only in onOk, which
   * runs on the UI thread after success. A failure closes the toast and shows the server message
   * instead.
   */
  private def getBondTransferGet = {

    val t = tool.toast(Toast.forProgress("データ取得中"))

    var temp: RaptorDataBondTransferGetDto = null

    def onOk = {
      t.close
      transferInfo = temp
      // `show` listens for this event to enable its confirm button.
      fireEvent(new Event(onBondTransferGetSymbol, this, null))
      this.revalidate
    }

    val param = HashMap.empty[String, Any]
    param += "sessionId" -> tool.raptor.userInfoDto("sessionId")

    (tool.raptor.pull(new Web.Request(
      "/condor-server-ws/services/bondTransferService/getBondTransferInfo",
      param,
      res => {
        val builder = new raptor.RValueBuilder(tool.raptor)
        val srcMain = res
        val srcDto = res("bondTransferDto").asInstanceOf[Map[String, Any]]
        builder.src = srcDto
        temp = new RaptorDataBondTransferGetDto(
          builder.getAsInt("paymentPossibleAmount"),
          builder.getAsInt("instantlyUpperLimitAmount"),
          builder.getAsInt("instantlyLowerLimitAmount"))
      }))).
      `then` { _ =>
        UI.runOnUI {
          onOk
        }
      }.error { e =>
        // A null error becomes an empty message, a PostError gets the tool's error message, and
        // anything else uses toString.
        val m = e match {
          case null             => ""
          case e: Web.PostError => tool.getErrorMessage(e)
          case a                => a.toString
        }

        UI.runOnUI {
          t.close
          tool.showServerErrorMessage(m)
        }
      }

  }

}

object CashFlowPayDialog {
  private val labelSymbol = 'label
  private val blackLabelSymbol = 'black_label
  private val inputAmountSymbol = 'inputAmount
  private val confirmSymbol = 'confirm
  private val cancelSymbol = 'cancel

  private val onBondTransferGetSymbol = 'onBondTransferGet

  /**
   * The confirm button starts disabled and is enabled by the panel's fetch event; cancel just
   * closes the box.
   */
  def show(tool: UITool, onExecute: () => Unit) = {
    val dlg = new CashFlowPayDialog
    val box = new SimpleDialogBox(true)
    box.title = "出金依頼入力"
    box.contents = dlg
    box.btnBase.addItemC1(confirmSymbol, "確認")
    box.btnBase.addItemC2(cancelSymbol, "キャンセル")

    box.btnBase.get(confirmSymbol).get.isEnabled = false
    box.defaultButton = confirmSymbol

    box.btnBase.onClick { e =>
      e.target.id match {
        case `cancelSymbol` => {
          box.close(e.target)
        }
        case `confirmSymbol` => {
          if (dlg.inputValid) {
            // Disabled while the confirm chain runs, so a second click cannot start another
            // request; every path through the chain re-enables it.
            box.btnBase.get(confirmSymbol).get.isEnabled = false
            box.revalidate

            // The first step stores the DTO here and the third step reads it, because each later
            // step receives only the previous step's value.
            var dto: RaptorDataBondTransferConfirmDto = null
            getBondTransferConfirm(box.tool, dlg.inputAmount.text).
              `then` { a =>
                dto = a.asInstanceOf[RaptorDataBondTransferConfirmDto]
                // When withdrawal MFA is on, a PIN request is sent here and the PIN dialog is
                // shown in the next step; otherwise both steps do nothing.
                if (box.tool.raptor.secureSetting.isUseWithdrawalMfa) {
                  CashFlowPayConfirm.sendPinReqest(box.tool)
                } else {
                  ()
                }
              }.
              `then` { _ =>
                if (box.tool.raptor.secureSetting.isUseWithdrawalMfa) {
                  SendPinRequestDlg.show(box.tool)
                }
              }.
              `then` { _ =>
                // Hands CashFlowPayConfirm a block that closes this box and calls onExecute, then
                // re-enables confirm once the confirm view is shown.
                CashFlowPayConfirm.show(box.tool, dto, {
                  box.close(e.target)
                  onExecute()
                })
                box.btnBase.get(confirmSymbol).get.isEnabled = true
                box.revalidate
              }.error { err =>
                val m = err match {
                  case e: Web.PostError => box.tool.getErrorMessage(e)
                  case a: Any => a.toString
                }
                err match {
                  // An isSecurePwStatusNone server error opens the registration prompt; after
                  // registration, a message toast and a warning dialog follow. Any other error
                  // only shows the message.
                  case s: Web.PostServerError if s.isSecurePwStatusNone => {
                    securePwStatusNoneDlg(box.tool, box.title, m, () => {
                      app.SecurePwRegDlg.show(box.tool, () => {
                        tool.toast(Toast.forMessage("暗証番号を登録しました"))
                        SecurePwWarnDlg.show(box.tool)
                      })
                    })
                  }
                  case _ => {
                    box.tool.showServerErrorMessage(m)
                  }
                }
                box.btnBase.get(confirmSymbol).get.isEnabled = true
                box.revalidate
              }
          }
        }
        case _ => {}
      }
    }

    // The fetch-completion event from the panel enables confirm.
    box.on(onBondTransferGetSymbol, { e =>
      box.btnBase.get(confirmSymbol).get.isEnabled = true
      box.revalidate
    })

    tool.showBox(box) { (_, _) => }

  }

  /**
   * Message dialog with a settings button and a cancel button; the settings button closes the
   * dialog and then calls onOk, and cancel only closes it.
   */
  def securePwWrongDlg(tool: UITool, title: String, msg: String, onOk: () => Unit) = {
    val way1 = 'way1

    val box = new MessageDialog(title, msg, true)
    box.btnBase.addItemC2(way1, "暗証番号保存設定変更を開く")
    box.btnBase.addItemC2(cancelSymbol, "キャンセル")
    box.defaultButton = way1

    box.onMeasure = () => (440, 200)

    box.btnBase.onClick { e =>
      e.target.id match {
        case `cancelSymbol` => {
          box.close(null)
        }
        case `way1` => {
          box.close(null)
          onOk()
        }
        case _ => {}
      }
    }

    tool.showBox(box) { (_, _) => }
  }

  /**
   * Same shape as securePwWrongDlg with a registration button and a 180-pixel height; onOk runs
   * after the close.
   */
  def securePwStatusNoneDlg(tool: UITool, title: String, msg: String, onOk: () => Unit) = {
    val way1 = 'way1

    val box = new MessageDialog(title, msg, true)
    box.btnBase.addItemC2(way1, "暗証番号登録を開く")
    box.btnBase.addItemC2(cancelSymbol, "キャンセル")
    box.defaultButton = way1

    box.onMeasure = () => (440, 180)

    box.btnBase.onClick { e =>
      e.target.id match {
        case `cancelSymbol` => {
          box.close(null)
        }
        case `way1` => {
          box.close(null)
          onOk()
        }
        case _ => {}
      }
    }

    tool.showBox(box) { (_, _) => }
  }

  /**
   * The unlock button is added only when the config key enableSecurePwUnlock is true; it closes
   * the dialog and calls onUnlock, while OK only closes.
   */
  def securePwLockedDlg(tool: UITool, title: String, msg: String, onUnlock: () => Unit) = {
    val unlock = 'unlock
    val way1 = 'way1

    val box = new MessageDialog(title, msg, true)
    if (util.Config.getOrElse("enableSecurePwUnlock", false) == true) {
      box.btnBase.addItemC2(unlock, "暗証番号のロック解除申請")
    }
    box.btnBase.addItemC1(way1, "OK")
    box.defaultButton = way1

    box.onMeasure = () => (500, 250)

    box.btnBase.onClick { e =>
      e.target.id match {
        case `unlock` => {
          box.close(null)
          onUnlock()
        }
        case `way1` => {
          box.close(null)
        }
        case _ => {}
      }
    }

    tool.showBox(box) { (_, _) => }
  }

  /**
   * Sends the amount as the raw input text, plus the TRANSFER cash flow code and the session id,
   * and parses both bondTransferDto and passwordInfoDto. On success, the UI thread copies three
   * withdrawal-password flags into tool.raptor.passwordInfoDto before completing, so the steps
   * chained in show see the updated flags. On failure, the toast closes and the future completes
   * with the error. The future is returned at once.
   */
  private def getBondTransferConfirm(tool: UITool, transferAmount: String): MFuture = {
    val comp = new Completer

    val t = tool.toast(Toast.forProgress("データ取得中"))

    var temp: RaptorDataBondTransferConfirmDto = null
    var tempSecurePw: Map[String, Any] = null

    val dto = HashMap.empty[String, Any]
    dto += "transferAmount" -> transferAmount
    dto += "cashFlowType" -> RCashFlowType.TRANSFER.code

    val param = HashMap.empty[String, Any]
    param += "bondTransferDto" -> dto
    param += "sessionId" -> tool.raptor.userInfoDto("sessionId")

    tool.raptor.pull(new Web.Request(
      "/condor-server-ws/services/bondTransferService/confirmBondTransfer",
      param, { res =>
        val builder = new raptor.RValueBuilder(tool.raptor)
        val srcDto = res("bondTransferDto").asInstanceOf[Map[String, Any]]
        builder.src = srcDto
        temp = new RaptorDataBondTransferConfirmDto(
          builder.getAsInt("paymentPossibleAmount"),
          builder.getAsInt("transferAmount"),
          builder.getAsDecimal("validRatio"),
          builder.getAsString("registFinancial"))

        tempSecurePw = res("passwordInfoDto").asInstanceOf[Map[String, Any]]
      })).
      `then` { _ =>
        UI.runOnUI {
          t.close
          tool.raptor.passwordInfoDto += "withdrawalPasswordRegistStatus" -> tempSecurePw("withdrawalPasswordRegistStatus")
          tool.raptor.passwordInfoDto += "requireWithdrawalPasswordSetting" -> tempSecurePw("requireWithdrawalPasswordSetting")
          tool.raptor.passwordInfoDto += "useWithdrawalMfaFlag" -> tempSecurePw("useWithdrawalMfaFlag")

          comp.complete(temp)
        }
      }.error { e =>
        UI.runOnUI {
          t.close
          comp.completeError(e)
        }
      }

    comp.future
  }

}
