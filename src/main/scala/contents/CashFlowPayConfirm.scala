/*
 * Builds and runs a confirmation dialog for a withdrawal request and sends that request to the
 * server. The companion object wraps a CashFlowPayConfirm panel in a SimpleDialogBox with
 * PIN-resend, execute and cancel buttons. The panel shows figures from the DTO and, depending on
 * the secure settings, password and PIN inputs, which show reads after inputValid passes.
 * sendPinReqest and sendCashFlowExecute each return an MFuture that is completed inside UI.runOnUI
 * after their progress toast is closed, and show disables the buttons while a request is pending.
 */
package contents

import app._
import orderform.ValidateException
import raptor._
import ui._
import util.{Completer, Config, MFuture}

object CashFlowPayConfirm {

  /**
   * onExecute is by-name, so it is evaluated only after a successful request, once the toast is
   * shown and the box is closed.
   */
  def show(tool: UITool, dto: RaptorDataBondTransferConfirmDto, onExecute: => Unit) {

    val dlg = new CashFlowPayConfirm(tool, dto)

    val box = new SimpleDialogBox(true)
    box.title    = "出金依頼確認"
    box.contents = dlg

    box.btnBase.addItemC1('sendPin, "PINコード再送")
    // The same MFA flag decides whether the panel shows the PIN input and whether
    // sendCashFlowExecute sends pinCode.
    box.btnBase.get[Compo]('sendPin).get.isVisible = tool.raptor.secureSetting.isUseWithdrawalMfa

    box.btnBase.addItemC1('execute, "出金依頼")

    box.btnBase.addItemC2('cancel,  "戻る")

    box.defaultButton = 'execute

    // Both request buttons are toggled together, so neither can start a second request while one
    // is pending.
    def setBtnEnable(isEnabled: Boolean) {
      box.btnBase.get[Compo]('sendPin).get.isEnabled = isEnabled
      box.btnBase.get[Compo]('execute).get.isEnabled = isEnabled
      box.revalidate
    }

    box.btnBase.onClick {e =>
      (e.target.id: @unchecked) match {
        case null =>
        case Symbol("cancel") =>
          box.close(e.target)
        case Symbol("sendPin") => {
          setBtnEnable(false)
          // The buttons are re-enabled on both success and failure, so the PIN can be requested
          // again.
          sendPinReqest(box.tool) `then` {res=>
            SendPinRequestDlg.show(box.tool)
            setBtnEnable(true)
          } `error` {err=>
            box.tool.showServerErrorMessage {
              err match {
                case e:Web.PostError => box.tool.getErrorMessage(e)
                case _               => err.toString
              }
            }
            setBtnEnable(true)
          }
        }
        // inputValid shows its own error toast and returns false, so no request is sent and the
        // buttons stay enabled.
        case Symbol("execute") => if (dlg.inputValid) {
          setBtnEnable(false)

          // The amount comes from the DTO, not from user input. Password and PIN are always
          // passed, and sendCashFlowExecute decides which of them goes into the request.
          sendCashFlowExecute(box.tool,
                              dto.transferAmount.toString(),
                              dlg.inputPw.text, 
                              dlg.inputPin.text) `then` {cashFlowId =>
            
            box.tool.toast(Toast.forMessage(s"受付番号【$cashFlowId】 出金依頼を受け付けました"))
            box.close(e.target)
            onExecute
            
          } `error` {err =>

            // The message is built once and reused by every branch below.
            val m = err match {
              case e:Web.PostError => box.tool.getErrorMessage(e)
              case _               => err.toString
            }

            // Three secure-password server errors get dedicated dialogs whose callbacks open the
            // save or registration dialog or a browser. Any other error gets the generic server
            // message.
            err match {
              case e: Web.PostServerError if e.isWrongSecurePw =>
                CashFlowPayDialog.securePwWrongDlg(box.tool, box.title, m, () => {
                  SecurePwSaveDlg.show(box.tool) {
                    tool.toast(Toast.forMessage("暗証番号保存設定を変更しました"))
                    box.close(null)
                  }
                })
              case e: Web.PostServerError if e.isSecurePwStatusNone =>
                CashFlowPayDialog.securePwStatusNoneDlg(box.tool, box.title, m, () => {
                  SecurePwRegDlg.show(box.tool) {
                    tool.toast(Toast.forMessage("暗証番号を登録しました"))
                    box.close(null)
                    SecurePwWarnDlg.show(box.tool)
                  }
                })
              case e: Web.PostServerError if e.isSecurePwLocked =>
                CashFlowPayDialog.securePwLockedDlg(box.tool, box.title, m, () => {
                  for (uri <- Config.asURI('exurl_securePwUnlock)) UI.openBrowser(uri)
                })
              case _=>
                box.tool.showServerErrorMessage(m)
            }
            
            // This also runs after the special dialogs are opened, so the confirm box stays usable
            // behind them.
            setBtnEnable(true)
          }
        }
        case _ =>
      }
    }

    // The result handler is empty because all button handling happens in onClick.
    tool.showBox(box) {
      case (_, btn) =>
    }
  }
  
  /**
   * The response body is ignored, and the future completes with null on success.
   */
  def sendPinReqest(tool: UITool): MFuture = {
    val comp = new Completer
    
    val service = "/condor-server-ws/services/multiFactorAuthenticationService/mfaPinCodeMailRequest"
    
    val t = tool.toast(Toast.forProgress("PINコード送信要求送信中"))

    val dto = Map("passwordType" -> 3)
                                       
    val params = Map("mfaSettingDto" -> dto, "sessionId" -> tool.raptor.userInfoDto("sessionId")) 
        
    // Closing the toast and completing the future inside runOnUI keeps the callbacks of the
    // returned future on the UI thread.
    tool.raptor.pull(new Web.Request(service, params, _ => ())) `then` {res=>
      UI.runOnUI {
        t.close
        comp.complete(null)
      }
    } `error` {err=>
      UI.runOnUI {
        t.close
        comp.completeError(err)
      }
    }
    
    comp.future
  }
  
  def sendCashFlowExecute(tool: UITool, 
                          transferAmount: String,
                          securePw: String, 
                          pin: String): MFuture = {
    val comp = new Completer
    
    val service = "/condor-server-ws/services/bondTransferService/executeBondTransfer"
    
    val dto = new collection.mutable.HashMap[Any, Any]
    val params = new collection.mutable.HashMap[Any, Any]
    
    dto += "transferAmount" -> transferAmount
    dto += "cashFlowType" -> RCashFlowType.TRANSFER.code

    params += "bondTransferDto" -> dto
    
    // Each field is added only when its setting requires it. For example, with MFA off, the PIN
    // text is dropped even if it was typed.
    if (tool.raptor.secureSetting.isNeedWithdrawalPw) {
      params += "securePassword" -> securePw
    }

    if (tool.raptor.secureSetting.isUseWithdrawalMfa) {
      params += "pinCode" -> pin
    }
    
    params += "sessionId" -> tool.raptor.userInfoDto("sessionId")
        
    // This var is written by the response parser given to Web.Request and read in the then
    // callback, which completes the future with it.
    var cashFlowId : String = null
    val t = tool.toast(Toast.forProgress("出金依頼送信中"))
    tool.raptor.pull(new Web.Request(service, params, res=>{
        val builder = new RValueBuilder(tool.raptor)
        // The id is read from the nested bondTransferDto map through RValueBuilder.
        val bondDto = res("bondTransferDto").asInstanceOf[Map[String,Any]]
        builder.src = bondDto
        cashFlowId = builder.getAsString("cashFlowId")
      })) `then` {res=>
      UI.runOnUI {
        t.close
        comp.complete(cashFlowId)
      }
    } `error` {err=>
      UI.runOnUI {
        t.close
        comp.completeError(err)
      }
    }
    
    comp.future
  }
}

/**
 * Children are appended in display order. Visibility of the password and PIN rows is fixed from
 * the secure settings at construction.
 */
class CashFlowPayConfirm(_tool: UITool, dto: RaptorDataBondTransferConfirmDto) extends StyleCompo {

  val labelPossibleTitle = Label("出金可能額", 'label)
  append(labelPossibleTitle)
  /**
   * The amount's string form is parsed into an RDecimal so that formatString can apply number
   * formatting before the unit is appended.
   */
  val labelPossibleAmount = Label(RDecimal(dto.paymentPossibleAmount.asString()).formatString + " 円", 'black_label, Style.RIGHT)
  append(labelPossibleAmount)

  val labelRatioTitle = Label("出金後有効比率", 'label)
  append(labelRatioTitle)
  val labelRatioValue = Label(dto.validRatio.formatString + " %", 'black_label, Style.RIGHT)
  append(labelRatioValue)

  val labelAmountTitle = Label("出金依頼額", 'label)
  append(labelAmountTitle)
  val labelAmountValue = Label(RDecimal(dto.transferAmount.asString()).formatString + " 円", 'black_label, Style.RIGHT)
  append(labelAmountValue)

  val labelFinancialTitle = Label(Config.dic('userbanklabel, ""), 'label)
  append(labelFinancialTitle)
  /**
   * When the companyId config is "4", the name comes from the config dictionary. Otherwise a null
   * registFinancial becomes an empty string.
   */
  val financialValue = if ("4" == Config("companyId")) Config.dic('userbankname, "")
  else Option(dto.registFinancial).getOrElse("")
  val labelFinancialValue = Label(financialValue, 'black_label, Style.RIGHT)
  append(labelFinancialValue)

  val txtComment1 = new TextArea('txtComment1)
  txtComment1.styleId = 'label
  txtComment1.setText(MoneyInOut.pinCodeMsg)
  txtComment1.isVisible = _tool.raptor.secureSetting.isUseWithdrawalMfa
  append(txtComment1)

  val lblPw = Label("暗証番号", 'label)
  lblPw.isVisible = _tool.raptor.secureSetting.isNeedWithdrawalPw
  append(lblPw)

  val inputPw = TextInput.forPW('inputPw)
  inputPw.isVisible = _tool.raptor.secureSetting.isNeedWithdrawalPw
  inputPw.maxLength = 176
  // The stored password is prefilled only when the save type is PW_SAVE_SAVE. Any other type
  // leaves the field empty.
  if(_tool.raptor.secureSetting.isNeedWithdrawalPw){
    val saveType = _tool.secureSetting.getSaveType
    saveType match {
      case SecureSettingManager.PW_SAVE_SAVE =>
        inputPw.text = _tool.secureSetting.getPassword
      case _ =>
    }
  }
  append(inputPw)

  /**
   * The link exists only when enableForgotPw is true. Measure and layout use this Option to add
   * its height.
   */
  val forgotPwLink = if(Config.asBoolean('enableForgotPw, false)) {
    val link = LinkLabel("暗証番号をお忘れの方", 'link_label)
    link.onClick { _ =>
      ForgotPwDlg.show(tool) {err =>
        tool.toast(Toast.forMessage(err))
      }
    }
    append(link)
    Some(link)
  } else None

  val lblPin = Label("PINコード", 'label)
  lblPin.isVisible = _tool.raptor.secureSetting.isUseWithdrawalMfa
  append(lblPin)

  val inputPin = TextInput.forPW('inputPw)
  inputPin.isVisible = _tool.raptor.secureSetting.isUseWithdrawalMfa
  inputPin.maxLength = 4
  append(inputPin)

  val stringHeight = 20
  val pwHeight = 30
  val gap = 5

  /**
   * The two sequences are paired row by row, so their order sets the row order.
   */
  val titles = Seq(labelPossibleTitle, labelRatioTitle, labelAmountTitle, labelFinancialTitle)
  val datas = Seq(labelPossibleAmount, labelRatioValue, labelAmountValue, labelFinancialValue)

  /**
   * Only emptiness of visible fields is checked, so a hidden empty field passes. The first failing
   * field stops the check and is the only one reported.
   */
  def inputValid = {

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

  // Width is fixed at 370. With four rows the base height is 4*20 + 3*5 = 95. With password and
  // PIN shown, no link and no comment, it becomes 95 + 10 + 35 + 35 = 175, plus padding.
  onMeasure = () => {
    val w = 370
    // Wrapping the text at the fixed width first makes scroll.h report the wrapped height used
    // below.
    txtComment1.parseToLines(w)
    children.foreach(_.doMeasure)

    val (columnNum) = (titles.length max datas.length)

    // This mirrors the extra gap that onLayout adds before the input rows.
    val secPwSpace = if(!inputPw.isVisible && !inputPin.isVisible) 0 else gap * 2

        val commentH : Int = if(!txtComment1.isVisible) 0 else {
      (txtComment1.scroll.h + gap)
    }

    val pwH : Int = if(!inputPw.isVisible) 0 else {
      (pwHeight + gap + forgotPwLink.map(_.scroll.h + 2).getOrElse(0))
    }

    val pinH : Int = if(!inputPin.isVisible) 0 else {
      pwHeight + gap
    }

    (w, columnNum * stringHeight + (columnNum - 1) * gap + secPwSpace + commentH + pwH + pinH + padding.top_bottom)
  }

  onLayout = () => {
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    val labelWidth = 70
    val inputWidth = 156

    children.foreach(_.doMeasure)
    // Each value label keeps its measured width and is right-aligned. Its title gets the remaining
    // width, clamped at 0.
    titles.zip(datas).foreach { case (t, d) =>
      val vw = d.scroll.w
      t.doLayoutWith((w - vw) max 0, stringHeight)
      t.offset(x, y)
      d.doLayoutWith(d.scroll.w, stringHeight)
      d.offset(x + w - d.scroll.w, y)

      y += t.client.h + gap
    }

    // This must stay in step with secPwSpace in onMeasure, or the rows would overflow the measured
    // height.
    if(inputPw.isVisible || inputPin.isVisible) y += gap * 2
    
    if(txtComment1.isVisible){
            txtComment1.doLayout
            txtComment1.offset(x, y)
            y += txtComment1.client.h + gap
    }

    if(inputPw.isVisible){
      lblPw.doLayoutWith(-1, pwHeight)
      // Labels sit labelWidth to the left of their input, and both are aligned against the right
      // padding.
      lblPw.offset(client.w - padding.right - inputWidth - labelWidth, y)

      inputPw.doLayoutWith(inputWidth, pwHeight)
      inputPw.offset(client.w - padding.right - inputWidth, y)

      // Only the label height is added here. The gap comes after the forgot-password link when
      // that link exists.
      y += lblPw.client.h

      forgotPwLink.foreach{ l =>
        y += 2
        l.doLayout
        l.offset(client.w - padding.right - inputWidth, y)
        y += l.client.h + gap
      }
    }

    // The PIN row is placed below the password row, or takes its place when the password is
    // hidden.
    if(inputPin.isVisible){
      lblPin.doLayoutWith(-1, pwHeight)
      lblPin.offset(client.w - padding.right - inputWidth - labelWidth, y)

      inputPin.doLayoutWith(inputWidth, pwHeight)
      inputPin.offset(client.w - padding.right - inputWidth, y)

      y += lblPin.client.h + gap
    }

  }
}
