/*
 * Shows a modal dialog to confirm a bond-transfer withdrawal, lays out its amounts and the secure
 * password and PIN inputs, and sends the execute request. The companion's show wraps a
 * CashFlowRealTimeConfirm panel in a SimpleDialogBox and wires its buttons. On execute it
 * validates the panel, then calls sendCashFlowRealTimeExecute, which posts to the server and
 * completes an MFuture with the returned cash flow id on the UI thread. setBtnEnable disables the
 * PIN-resend and execute buttons while a request runs. The panel's onMeasure and onLayout share
 * the same heights and gaps, and the visibility of the password and PIN rows follows the secure
 * settings.
 */
package contents

import scala.collection.mutable

import app._
import orderform._
import raptor.Web.{ PostServerError, PostError }
import raptor.{ RValueBuilder, RDecimal, RCashFlowType, Web }
import ui._
import ui.Style._
import util.Implicits._
import util._

/**
 * Confirmation content for a real-time withdrawal (bond transfer) request.
 */
object CashFlowRealTimeConfirm {

  /**
   * onExecute runs only after a successful submission, once the box has closed. isRealTime decides
   * which cash flow type code is sent.
   */
  def show(tool: UITool, dto: RaptorDataBondTransferConfirmDto, onExecute: () => Unit, isRealTime: Boolean) {
    val dlg = new CashFlowRealTimeConfirm(tool, dto, isRealTime)
    val box = new SimpleDialogBox(true)
    box.title = "リアルタイム出金依頼確認"
    box.contents = dlg

    box.btnBase.addItemC1(sendPinId, "PINコード再送")
    // The resend button is always added but shown only when withdrawal MFA is on. The `.get`
    // relies on the item added just above.
    box.btnBase.get(sendPinId).get.isVisible = tool.raptor.secureSetting.isUseWithdrawalMfa

    box.btnBase.addItemC1(executeId, "出金依頼")
    box.btnBase.addItemC2(cancelId, "戻る")
    box.defaultButton = executeId
    box.btnBase.onClick { e =>
      e.target.id match {
        case `cancelId` => box.close(e.target)
        case `sendPinId` =>
          // Disabling both buttons blocks a second resend or an execute while this request runs.
          // Both the success and the error path turn them back on.
          setBtnEnable(false, box)
          CashFlowPayConfirm.sendPinReqest(box.tool) `then` { _ =>
            SendPinRequestDlg.show(box.tool)
            setBtnEnable(true, box)
          } error { e =>
            (e match {
              case e: PostError => box.tool.getErrorMessage(e)
              case _            => e.toString
            }) match {
              case m =>
                box.tool.showServerErrorMessage(m)
                setBtnEnable(true, box)
            }
          }
        case `executeId` =>
          if(dlg.inputValid) {
            setBtnEnable(false, box)
            // The amount comes from the confirmed dto, not from user input. Password and PIN text
            // are always passed, and sendCashFlowRealTimeExecute adds them to the request only
            // when the secure settings ask for them.
            sendCashFlowRealTimeExecute(box.tool, dto.transferAmount.toString, dlg.inputPw.text, dlg.inputPin.text, isRealTime) `then` {cashFlowId =>
              box.tool.toast(Toast.forMessage(s"受付番号【${cashFlowId}】 出金依頼を受け付けました"))
              box.close(e.target)
              onExecute()
            } error { e =>
              (e match {
                case e: PostError => box.tool.getErrorMessage(e)
                case _            => e.toString
              }) match {
                // Checked in order: wrong password, password not registered, password locked, then
                // a generic message. After saving or registering, the follow-up dialogs close this
                // box with a null target, so onExecute is not called on those paths.
                case m if e.isInstanceOf[PostServerError] && e.asInstanceOf[PostServerError].isWrongSecurePw =>
                  CashFlowPayDialog.securePwWrongDlg(box.tool, box.title, m, () => {
                    SecurePwSaveDlg.show(box.tool,
                      () => {
                        tool.toast(Toast.forMessage("暗証番号保存設定を変更しました"))
                        box.close(null)
                      }
                    )
                  })
                case m if e.isInstanceOf[PostServerError] && e.asInstanceOf[PostServerError].isSecurePwStatusNone =>
                  CashFlowPayDialog.securePwStatusNoneDlg(
                    box.tool,
                    box.title,
                    m,
                    () => SecurePwRegDlg.show(
                      box.tool,
                      () => {
                        tool.toast(Toast.forMessage("暗証番号を登録しました"))
                        box.close(null)
                        SecurePwWarnDlg.show(box.tool)
                      }
                    )
                  )
                case m if e.isInstanceOf[PostServerError] && e.asInstanceOf[PostServerError].isSecurePwLocked =>
                  CashFlowPayDialog.securePwLockedDlg(box.tool, box.title, m, () => {
                    // The browser opens only when the unlock URL setting yields a URI; otherwise
                    // the callback does nothing.
                    Config.asURI('exurl_securePwUnlock) foreach { x =>
                      UI.openBrowser(x)
                    }
                  })
                case m =>
                  box.tool.showServerErrorMessage(m)
              }
              // Runs after every error branch, including those that opened a follow-up dialog.
              setBtnEnable(true, box)
            }
          }
        case _ =>
      }
    }

    tool.showBox(box, { (_, _) => })
  }

  /**
   * These symbols serve as style and component ids. sendPinId, executeId and cancelId must match
   * across addItem, the onClick match and setBtnEnable.
   */
  private val labelStyleId = 'label
  private val blackLabelStyleId = 'black_label
  private val userBankNameKey = 'userbankname
  private val txtComment1Id = 'txtComment1
  private val inputPwId = 'inputPw
  private val enableForgotPwKey = 'enableForgotPw
  private val linkLabelStyleId = 'link_label
  private val sendPinId = 'sendPin
  private val executeId = 'execute
  private val cancelId = 'cancel

  /**
   * The request params are bondTransferDto (amount plus cash flow type), sessionId, and
   * securePassword and pinCode only when their settings are on. Example: real-time, password
   * required, MFA off gives bondTransferDto, securePassword and sessionId.
   */
  def sendCashFlowRealTimeExecute(tool: UITool, transferAmount: String, securePw: String, pin: String, isRealTime: Boolean): MFuture = {
    val comp = new Completer()

    val service = "/condor-server-ws/services/bondTransferService/executeBondTransfer"

    val dto = mutable.HashMap.empty[String, Any]
    val param = mutable.HashMap.empty[String, Any]

    dto += "transferAmount" -> transferAmount
    if (isRealTime) {
      dto += "cashFlowType" -> RCashFlowType.REALTIME.code
    }else {
      dto += "cashFlowType" -> RCashFlowType.TRANSFER.code
    }
    param += "bondTransferDto" -> dto
    if (tool.raptor.secureSetting.isNeedWithdrawalPw) {
      param += "securePassword" -> securePw
    }
    if (tool.raptor.secureSetting.isUseWithdrawalMfa) {
      param += "pinCode" -> pin
    }
    param += "sessionId" -> tool.raptor.userInfoDto("sessionId")

    // Set by the response handler and read in the then callback, so it stays null until the
    // handler has run.
    var cashFlowId: String = null

    // The progress toast is closed on both outcomes.
    val t = tool.toast(Toast.forProgress("リアルタイム出金依頼送信中"))

    tool.raptor.pull(new Web.Request(service, param, res => {
      val builder = new RValueBuilder(tool.raptor)
      // The response must carry bondTransferDto as a map, and cashFlowId is read from it as a
      // string.
      val bondTransferDto = res("bondTransferDto").asInstanceOf[Map[String, Any]]
      builder.src = bondTransferDto
      cashFlowId = builder.getAsString("cashFlowId")
    })) `then` { _ =>
      // The future is completed on the UI thread so the callbacks in show can touch widgets.
      UI.runOnUI {
        t.close()
        comp.complete(cashFlowId)
      }
    } error { e =>
      UI.runOnUI {
        t.close()
        comp.completeError(e)
      }
    }

    comp.future
  }

  /**
   * revalidate refreshes the box after the enabled state changes.
   */
  private def setBtnEnable(isEnabled: Boolean, box: SimpleDialogBox) {
    box.btnBase.get(sendPinId).get.isEnabled = isEnabled
    box.btnBase.get(executeId).get.isEnabled = isEnabled
    box.revalidate()
  }

}

class CashFlowRealTimeConfirm(
  _tool: UITool,
  dto: RaptorDataBondTransferConfirmDto,
  isRealTime: Boolean
) extends StyleCompo {

  import CashFlowRealTimeConfirm._

  /**
   * Only visible fields are checked, password before PIN, so at most one error toast appears. The
   * message is the field's label text plus a prompt, and the method returns false after showing
   * it.
   */
  def inputValid: Boolean = {
    try {
      if (inputPw.isVisible && inputPw.text.isEmpty) {
        throw new ValidateException(lblPw.text + "を入力してください。")
      }
      if (inputPin.isVisible && inputPin.text.isEmpty) {
        throw new ValidateException(lblPin.text + "を入力してください。")
      }
      true
    } catch {
      case e: ValidateException =>
        tool.toast(Toast.forError(e.getMessage))
        false
    }
  }

  val labelPossibleTitle = Label("出金可能額", labelStyleId)
  append(labelPossibleTitle)

  /**
   * Both amounts are parsed from their string form into RDecimal before formatting; validRatio is
   * formatted directly.
   */
  val labelPossibleAmount = Label(RDecimal(dto.paymentPossibleAmount.asString()).formatString + " 円", blackLabelStyleId, RIGHT)
  append(labelPossibleAmount)

  val labelRatioTitle = Label("出金後有効比率", labelStyleId)
  append(labelRatioTitle)

  val labelRatioValue = Label(dto.validRatio.formatString + " %", blackLabelStyleId, RIGHT)
  append(labelRatioValue)

  val labelAmountTitle = Label("出金依頼額", labelStyleId)
  append(labelAmountTitle)

  val labelAmountValue = Label(RDecimal(dto.transferAmount.asString()).formatString + " 円", blackLabelStyleId, RIGHT)
  append(labelAmountValue)

  val labelFinancialTitle = Label("登録金融機関", labelStyleId)
  append(labelFinancialTitle)

  /**
   * For companyId "4" the bank name comes from the config dictionary, defaulting to empty.
   * Otherwise it is dto.registFinancial, with null shown as empty.
   */
  val financialValue = if (Config("companyId") == "4") {
    Config.dic(userBankNameKey, "")
  } else {
    Option(dto.registFinancial).getOrElse("")
  }
  val labelFinancialValue = Label(financialValue, blackLabelStyleId, RIGHT)
  append(labelFinancialValue)

  val txtComment1 = new TextArea(txtComment1Id)
  txtComment1.styleId = labelStyleId
  txtComment1.setText(MoneyInOut.pinCodeMsg)
  txtComment1.isVisible = _tool.raptor.secureSetting.isUseWithdrawalMfa
  append(txtComment1)

  val lblPw = Label("暗証番号", labelStyleId)
  lblPw.isVisible = _tool.raptor.secureSetting.isNeedWithdrawalPw
  append(lblPw)

  /**
   * Accepts up to 176 characters. It is prefilled with the stored password only when a password is
   * required and the save type is PW_SAVE_SAVE.
   */
  val inputPw = TextInput.forPW(inputPwId)
  inputPw.isVisible = _tool.raptor.secureSetting.isNeedWithdrawalPw
  inputPw.maxLength = 176
  if (_tool.raptor.secureSetting.isNeedWithdrawalPw) {
    _tool.secureSetting.getSaveType match {
      case SecureSettingManager.PW_SAVE_SAVE =>
        inputPw.text = _tool.secureSetting.getPassword
      case _ => // nop
    }
  }
  append(inputPw)

  /**
   * Present only when the config flag is true. onMeasure and onLayout add its height through this
   * Option.
   */
  val forgotPwLink = if (Config.asBoolean(enableForgotPwKey, false)) {
    val link = LinkLabel("暗証番号をお忘れの方", linkLabelStyleId)
    link.onClick(_ => {
      ForgotPwDlg.show(tool, msg => tool.toast(Toast.forMessage(msg)))
    })
    append(link)
    Some(link)
  } else None

  val lblPin = Label("PINコード", labelStyleId)
  lblPin.isVisible = _tool.raptor.secureSetting.isUseWithdrawalMfa
  append(lblPin)

  /**
   * Masked like the password field and limited to 4 characters.
   */
  val inputPin = TextInput.forPW(inputPwId)
  inputPin.isVisible = _tool.raptor.secureSetting.isUseWithdrawalMfa
  inputPin.maxLength = 4
  append(inputPin)

  /**
   * Shared by onMeasure and onLayout; changing one side alone makes the measured height disagree
   * with the layout.
   */
  val stringHeight = 20
  val pwHeight = 30
  val gap = 5
  /**
   * Paired by position: the title at index i sits on the same row as the value at index i.
   */
  val titles = Seq(labelPossibleTitle, labelRatioTitle, labelAmountTitle, labelFinancialTitle)
  val datas = Seq(labelPossibleAmount, labelRatioValue, labelAmountValue, labelFinancialValue)

  // The width is fixed at 370, and the comment is split into lines at that width before measuring,
  // so its scroll height is known. Example: 4 rows give 4*20 + 3*5 = 95. Adding a visible password
  // without the link or MFA adds 10 + 35, for 140 plus the top and bottom padding.
  onMeasure = () => {
    val w = 370
    txtComment1.parseToLines(w)
    children.foreach(_.doMeasure())

    val columnNum = titles.length max datas.length

    val securePwSpace = if (!inputPw.isVisible && !inputPin.isVisible) 0 else gap * 2
    val commentH = if (txtComment1.isVisible) txtComment1.scroll.h + gap else 0
    val pwH = if (inputPw.isVisible) {
      pwHeight + gap + forgotPwLink.map(_.scroll.h + 2).getOrElse(0)
    } else 0
    val pinH = if (inputPin.isVisible) pwHeight + gap else 0

    val h =
      columnNum * stringHeight +
        (columnNum - 1) * gap +
        securePwSpace +
        commentH +
        pwH +
        pinH +
        padding.top_bottom

    (w, h)
  }

  // Each value gets its natural width and is right-aligned, and the title takes the remaining
  // width, never below 0.
  onLayout = () => {
    //  レイアウト開始位置
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val labelWidth = 70
    val inputWidth = 156

    children.foreach(_.doMeasure())

    //  科目などのレイアウト
    titles.zip(datas).foreach { case (t, d) =>
      val vw = d.scroll.w
      t.doLayoutWith((w - vw) max 0, stringHeight)
      t.offset(x, y)
      d.doLayoutWith(d.scroll.w, stringHeight)
      d.offset(x + w - d.scroll.w, y)
      y += t.client.h + gap
    }

    //  暗証番号などのレイアウト
    if (inputPw.isVisible || inputPin.isVisible) {
      y += gap * 2
    }

    if (txtComment1.isVisible) {
      txtComment1.doLayout
      txtComment1.offset(x, y)
      y += txtComment1.client.h + gap
    }

    if (inputPw.isVisible) {
      lblPw.doLayoutWith(-1, pwHeight)
      // The label sits directly left of the input, 70 wide, with the input flush against the right
      // padding.
      lblPw.offset(client.w - padding.right - inputWidth - labelWidth, y)
      inputPw.doLayoutWith(inputWidth, pwHeight)
      inputPw.offset(client.w - padding.right - inputWidth, y)
      y += lblPw.client.h
      forgotPwLink.foreach { link =>
        // This 2-pixel gap matches the +2 added for the link in onMeasure.
        y += 2
        link.doLayout
        link.offset(client.w - padding.right - inputWidth, y)
        y += link.client.h
      }
      y += gap
    }

    if (inputPin.isVisible) {
      lblPin.doLayoutWith(-1, pwHeight)
      lblPin.offset(client.w - padding.right - inputWidth - labelWidth, y)
      inputPin.doLayoutWith(inputWidth, pwHeight)
      inputPin.offset(client.w - padding.right - inputWidth, y)
      y += lblPin.client.h + gap
    }
  }

}
