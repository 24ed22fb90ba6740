/*
 * Builds the real-time withdrawal request dialog: the component shows the withdrawable amount, an
 * amount input and notes on the real-time limits, and loads those figures from the bond transfer
 * service once it is attached. The companion's show wraps it in a dialog box whose confirm button
 * stays disabled until the 'onBondTransferGet event says the data has arrived. On confirm, an
 * amount inside the inclusive real-time limits goes straight to the confirmation chain, while any
 * other amount first asks the user to accept a normal withdrawal instead. The confirmation chain
 * calls the confirm API and stores the returned password flags. It then runs the optional MFA PIN
 * steps and opens the final confirmation, whose completion closes the box and calls onExecute.
 */
package contents

import app.SecurePwRegDlg
import app.SecurePwWarnDlg
import util.Completer
import util.MFuture
import raptor.Web.PostServerError
import raptor._
import ui.Compo.CompoD2i
import ui._
import ui.UI._
import java.awt.Color
import orderform.ValidateException
import raptor.Web
import raptor.Web.PostError
import raptor.RCashFlowType
import scala.collection.mutable.HashMap

//{新規出金依頼入力ダイヤログ：リアルタイム出金}
class CashFlowRealTimeDialog extends StyleCompo {
  
  /**
   * Stays null until getBondTransferRealTimeGet succeeds; the labels and inputValid read from it.
   */
  var transferInfo:RaptorDataBondTransferGetDto = null
  
  val labelPossibleTitle = Label("出金可能額", 'label)
  append(labelPossibleTitle)
  /**
   * Takes a function instead of a string, so the label re-reads the amount on each measure and
   * shows the loaded value after revalidate.
   */
  val labelPossibleAmount = new Label(getInfoPossibleAmount _, 'black_label,Style.RIGHT)
  append(labelPossibleAmount)
  
  val labelPossibleUnit = Label("円", 'black_label)
  append(labelPossibleUnit)
  val labelAmountTitle = Label("出金依頼額", 'label)
  append(labelAmountTitle)
  val inputAmount = TextInput.forNumber('inputAmount,"",12,"入力してください")
  append(inputAmount)
  // Focus is requested while the component is built, so the amount field is ready for typing when
  // the dialog opens.
  inputAmount.focus()
  val labelAmountUnit = Label("円", 'black_label)
  append(labelAmountUnit)
  
  val labelComment1 = Label("ご注意事項（必ずお読みください。）", 'label)
  append(labelComment1)
  /**
   * Also built from a function, so the limit text switches from blank placeholders to the loaded
   * limits after the fetch.
   */
  val labelComment2 = new Label(getLimitComment _, 'label)
  append(labelComment2)
  val txtComment3 = new TextArea('txtComment3)
  txtComment3.styleId = 'label
  val msg = s"・上記以外の金額については通常の出金扱いとなります。\r\n・リアルタイム出金が可能な時間帯は、平日9:30から14:30の間に振り込み依頼をされた場合のみです。\r\n・上記時間帯以外および土日祝の振込登録は、翌営業日9:30以降の振込となります。\r\n※なお、リアルタイム出金を依頼された場合はお客様の取引口座から依頼額が引き落とされ、\r\nリアルタイム出金が可能な時間外であっても振込予約の状態になり取消ができませんのでご注意ください。\r\n"
  txtComment3.setText(msg)
  append(txtComment3)
  
  val vGap1 = 5
  val vGap2 = 25
  val labelH = 20
  // The width is fixed at 600, and the notes are wrapped to that width before their heights are
  // summed. The height is two label rows with their gaps plus the three note blocks.
  onMeasure = () => {
    val w = 600
    children.foreach { _.doMeasure }
    txtComment3.parseToLines(w)
    val h = 
      labelH + vGap1 +
      labelH + vGap2 +
      labelComment1.scroll.h +
      labelComment2.scroll.h +
      txtComment3.scroll.h
    (w + padding.left_right, h + padding.top_bottom)
  }
  padding(0, 10, 0, 0)
  
  // Three rows are laid out top-down. The titles sit 180 to the right of the left padding, the
  // value or input column starts at wx, and each "円" unit label follows 5 past its field.
  onLayout = () => {
    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    
    var wx = x
    //１行目
    labelPossibleTitle.doMeasure
    labelPossibleTitle.doLayoutWith(90, labelH)
    labelPossibleTitle.offset(x + 180, y)
    // With a title laid out 90 wide, wx = x + 200 + 90 + 5 = x + 295. The input in the second row
    // reuses this column so both rows line up.
    wx = wx + 200 + labelPossibleTitle.client.w + 5
    
    labelPossibleAmount.doMeasure
    labelPossibleAmount.doLayoutWith(120, labelH)
    labelPossibleAmount.offset(wx, y)
    
    labelPossibleUnit.doMeasure
    labelPossibleUnit.doLayoutWith(-1, labelH)
    labelPossibleUnit.offset(wx + labelPossibleAmount.client.w + 5, y)
    
    y = y + labelPossibleTitle.client.h + vGap1
    
    //２行目
    labelAmountTitle.doMeasure
    labelAmountTitle.doLayoutWith(90, labelH)
    labelAmountTitle.offset(x + 180, y)
    
    inputAmount.doMeasure
    inputAmount.doLayoutWith(120, labelH)
    inputAmount.offset(wx, y)
    
    labelAmountUnit.doMeasure
    labelAmountUnit.doLayoutWith(-1, labelH)
    labelAmountUnit.offset(wx + inputAmount.client.w + 5, y)
    
    // The step uses the first row's title height rather than the second row's, then adds the wider
    // vGap2 before the notes.
    y = y + labelPossibleTitle.client.h + vGap2
    
    //３行目
    labelComment1.doMeasure
    labelComment1.doLayoutWith(-1, -1)
    labelComment1.offset(x, y)
    y = y + labelComment1.client.h + 1
    
    labelComment2.doMeasure
    labelComment2.doLayoutWith(-1, -1)
    labelComment2.offset(x, y)
    y = y + labelComment2.client.h + 1
    
    // Re-wraps the notes to the actual client width, which can differ from the 600 used in
    // onMeasure.
    txtComment3.parseToLines(w)
    txtComment3.doMeasure
    txtComment3.doLayout
    txtComment3.offset(x, y)
  }
  
  def getInfoPossibleAmount = 
    // Empty until the data is loaded.
    if(transferInfo == null) "" else tool.raptor.fmtForUI(transferInfo.paymentPossibleAmount)
  
  private def getLimitComment = {
    def getInfoLowerLimAmount = 
      // Falls back to spaces so the sentence keeps its shape before the data arrives.
      Option(transferInfo).map(a => tool.raptor.fmtForUI(a.instantlyLowerLimitAmount)).getOrElse("     ")
    
    //上限額は万円単位で表示
    def getInfoUpperLimAmount = 
      // Integer division by 10000 shows the upper limit in units of ten thousand yen, e.g.
      // 1,234,567 becomes 123.
      Option(transferInfo).map(a => tool.raptor.fmtForUI(new RInt(a.instantlyUpperLimitAmount.value / 10000))).getOrElse("   ")
    
    "・リアルタイム出金のご利用可能金額は" + getInfoLowerLimAmount + "円以上" + getInfoUpperLimAmount + "万円以下になります。"
  }
  
  override def onAttached = {
    // Fetches only once; a dialog that already has data does not fetch again when it is
    // re-attached.
    if(transferInfo == null) getBondTransferRealTimeGet()
  }
  
  override def paint(g:Graph) = {
    super.paint(g)
    g.color = Color.LIGHT_GRAY
    // Draws a one-pixel light gray rule across the full width. With both rows labelH tall, the
    // rows end at 45 and the notes start at 70, so y = 65 falls in the vGap2 gap above the notes.
    g.sg.fillRect(0,padding.top + 65,client.w,1)
  }
    
  /**
   * Rejects a missing or zero amount and any amount above the withdrawable amount by showing an
   * error toast and returning false. It returns true only when the field holds a number.
   */
  def inputValid(): Boolean = {
    try {
      inputAmount.valueAsLongOpt match{
        case None => throw new ValidateException("正しい出金依頼額を入力してください。")
        case Some(0) => throw new ValidateException("正しい出金依頼額を入力してください。")
        case Some(amount) =>
          if (amount > transferInfo.paymentPossibleAmount.asLong) {
            throw new ValidateException("出金可能額を超えないように入力してください。")
          } else {
            return true
          }
      }
    } catch {
      case e: ValidateException =>
        tool.toast(Toast.forError(e.getMessage))
    }
    return false
  }
  
  //ダイヤログ使用データ取得
  def getBondTransferRealTimeGet(): Unit = {
    // The progress toast is closed on both the success and error paths.
    val t = tool.toast(Toast.forProgress("データ取得中"))
    // API通信：出金情報取得
    var temp:RaptorDataBondTransferGetDto = null
    val param = HashMap.empty[String,Any]
    param += "sessionId" -> tool.raptor.userInfoDto("sessionId")
    tool.raptor
    .pull(new Web.Request("/condor-server-ws/services/bondTransferService/getBondTransferInfo", param, { res =>
        val builder = new RValueBuilder(tool.raptor)
        
        val srcMain = res
        val srcDto = res("bondTransferDto").asInstanceOf[Map[String,Any]]
        builder.src = srcDto
        temp = new RaptorDataBondTransferGetDto(
              builder.getAsInt("paymentPossibleAmount"),
              builder.getAsInt("instantlyUpperLimitAmount"),
              builder.getAsInt("instantlyLowerLimitAmount")
            )
      }))
    .`then` { _ =>
        UI.runOnUI {
          t.close()
          transferInfo = temp
          // Tells listeners, such as the box in show, that the data is ready, then revalidates so
          // the function-backed labels re-measure.
          fireEvent(new Event('onBondTransferGet,this,null))
          revalidate()
        }
      }
    .error{ e =>
        // A null error yields an empty message, a PostError yields the tool's mapped text, and
        // anything else yields its toString.
        val m = e match {
          case null => ""
          case e:PostError => tool.getErrorMessage(e)
          case _ => e.toString
        }
        UI.runOnUI {
          t.close
          tool.showServerErrorMessage(m)
        }
      }
  }
}

object CashFlowRealTimeDialog{
  
  def show(tool:UITool, onExecute: () => Unit): Unit = {
    val dlg = new CashFlowRealTimeDialog
    val box = new SimpleDialogBox(true)
    box.title = "リアルタイム出金依頼入力"
    box.contents = dlg
    
    //API通信≫出金依頼情報確認
    def getBondTransferRealTimeConfirm(
        tool:UITool,
        transferAmount:String,
        isRealTime: Boolean
    ): MFuture = {
      // The Completer lets the caller chain on the returned future after the UI-thread step has
      // stored the password flags.
      val comp = new Completer()
      //処理中表示
      val t = tool.toast(Toast.forProgress("データ取得中"))
      
      var temp:RaptorDataBondTransferConfirmDto = null
      var tempSecurePw:Map[String,Any] = null
      val dto = HashMap.empty[String,Any]
      
      val param = HashMap.empty[String,Any]
      dto += "transferAmount" -> transferAmount
      // The same request serves both paths; only cashFlowType differs, REALTIME for amounts within
      // the limits and TRANSFER for the normal-withdrawal path.
      if (isRealTime) {
        dto += "cashFlowType" -> RCashFlowType.REALTIME.code
      } else {
        dto += "cashFlowType" -> RCashFlowType.TRANSFER.code
      }
      param += "bondTransferDto" -> dto
      param += "sessionId" -> tool.raptor.userInfoDto("sessionId")    
      
      // API通信≫出金依頼情報確認
      tool.raptor
      .pull(new Web.Request("/condor-server-ws/services/bondTransferService/confirmBondTransfer", param, { res =>
          val builder = new RValueBuilder(tool.raptor)
          
          val srcDto = res("bondTransferDto").asInstanceOf[Map[String,Any]]
          builder.src = srcDto
          temp =  new RaptorDataBondTransferConfirmDto(
            builder.getAsInt("paymentPossibleAmount"),
            builder.getAsInt("transferAmount"),
            builder.getAsDecimal("validRatio"),
            builder.getAsString("registFinancial")
          )
          
          // Kept aside so the then step can copy its flags into the shared passwordInfoDto on the
          // UI thread.
          tempSecurePw = res("passwordInfoDto").asInstanceOf[Map[String,Any]]
          
        }))
      .`then`{_ =>
        UI.runOnUI {
          t.close
          //取得データを設定する
          tool.raptor.passwordInfoDto += "withdrawalPasswordRegistStatus" -> tempSecurePw("withdrawalPasswordRegistStatus")
          tool.raptor.passwordInfoDto += "requireWithdrawalPasswordSetting" -> tempSecurePw("requireWithdrawalPasswordSetting")
          tool.raptor.passwordInfoDto += "useWithdrawalMfaFlag" -> tempSecurePw("useWithdrawalMfaFlag")
          
          // Completes only after the three password flags are stored, so later steps in the chain
          // see them.
          comp.complete(temp)
        }
      }
      .error{ e =>
        UI.runOnUI {
          t.close
          comp.completeError(e)
        }
      }
      comp.future
    }
    
    //確認ボタンイベント
    def showRealTimeConfirm(target:Compo, isRealTime: Boolean):Unit = {
      //処理実行ボタンを押下不可状態へ更新
      box.btnBase.get('confirm).get.isEnabled = false
      box.revalidate
      // Captured from the first step so the final step can pass it to CashFlowRealTimeConfirm.
      var dto: RaptorDataBondTransferConfirmDto = null
      //1.出金依頼内容の確認
      getBondTransferRealTimeConfirm(box.tool,dlg.inputAmount.text,isRealTime)
      .`then`{_dto =>
          dto = _dto.asInstanceOf[RaptorDataBondTransferConfirmDto]
          //出金MFAを利用する場合
          if(box.tool.raptor.secureSetting.isUseWithdrawalMfa) CashFlowPayConfirm.sendPinReqest(box.tool) else ()
      }
      .`then`{ _ =>
        //3.（条件：出金MFA利用設定=「利用する」）PIN要求ダイヤログ表示
        if(box.tool.raptor.secureSetting.isUseWithdrawalMfa) SendPinRequestDlg.show(box.tool)
      }
      .`then` { _ =>
        // 4.リアルタイム出金内容確認
        CashFlowRealTimeConfirm.show(box.tool, dto, () => {
          // Runs when the confirmation dialog completes: it closes the request box, then hands
          // control back to the caller through onExecute.
          box.close(target)
          onExecute()
        },isRealTime)
        
        //処理実行ボタンを有効状態へ更新
        box.btnBase.get('confirm).get.isEnabled = true
        box.revalidate
      }
      .error{ e =>
        val m = e match {
          case e:PostError => box.tool.getErrorMessage(e)
          case _ => e.toString
        }
        // A server error saying no PIN is registered opens a dialog that offers PIN registration;
        // any other error shows the server message.
        e match {
          case e: PostServerError if e.isSecurePwStatusNone =>
              //暗証番号未取得の確認ダイヤログ表示
              CashFlowPayDialog.securePwStatusNoneDlg(
                  box.tool,box.title,m,
                  //暗証番号登録ダイヤログを表示する
                  () => {SecurePwRegDlg.show(box.tool, 
                    () => {
                      tool.toast(Toast.forMessage("暗証番号を登録しました"))
                      SecurePwWarnDlg.show(box.tool)
                    }
                  )}
              )
          case _ =>
            box.tool.showServerErrorMessage(m)
        }
        //処理実行ボタンを有効状態へ更新
        box.btnBase.get('confirm).get.isEnabled = true
        box.revalidate
      }
      
    }
    
    //ダイヤログ初期化
    {
      box.btnBase addItemC1('confirm, "確認")
      box.btnBase addItemC2('cancel, "キャンセル")
      
      // Stays disabled until the 'onBondTransferGet handler runs, because validation and the limit
      // check read transferInfo.
      box.btnBase.get('confirm).get.isEnabled = false
      box.defaultButton = 'confirm
      box.btnBase.onClick{ e =>
        e.target.idOpt foreach {
          case Symbol("cancel") =>
            box.close(e.target)
          case Symbol("confirm") =>
            //入力チェック
            if (dlg.inputValid) {
              //入力値により下記のいずれかを行う
              //01:リアルタイム出金を依頼する
              //02:通常出金を依頼する
              val lower = dlg.transferInfo.instantlyLowerLimitAmount.asLong
              val upper = dlg.transferInfo.instantlyUpperLimitAmount.asLong
              // valueAsLongOpt holds a value here, because inputValid returns true only for a
              // number.
              dlg.inputAmount.valueAsLongOpt.get match{
                // Both bounds are inclusive: with a lower limit of 1,000 and an upper limit of
                // 5,000,000, an input of 5,000,000 takes the real-time path and 5,000,001 takes
                // the normal path.
                case amount if(lower <= amount && amount <= upper) =>
                  //01:リアルタイム出金を依頼する
                  showRealTimeConfirm(e.target,true)
                case _ =>
                  //02:通常出金を依頼する
                  val mes = new MessageDialog(
                      "リアルタイム出金条件確認",
                      "リアルタイム出金条件を満たしておりません。\n通常の出金依頼となりますが、よろしいですか？",true)
                  
                  mes.btnBase addItemC1('executeNormal, "出金依頼")
                  mes.btnBase addItemC2('back, "戻る")
                  mes.defaultButton = 'executeNormal
                  // Gives the condition-check message a fixed size of 340 by 170.
                  mes.onMeasure = () => (340, 170)
                  mes.btnBase.onClick{ e =>
                    e.target.idOpt foreach {
                      case Symbol("executeNormal") =>
                        //条件確認ダイヤログ閉じる
                        mes.close(e.target)
                        //通常出金として確認処理を実行する
                        showRealTimeConfirm(e.target,false)
                      case Symbol("back") =>
                        mes.close(e.target)
                      case _ =>
                    }
                  }
                  box.tool.showBox(mes){ (box,c) => }
              }
            }
          case _ =>
        }
      }
      // Fired by the component once the transfer info is stored.
      box.on('onBondTransferGet){ e =>
        
        //処理実行ボタンを有効状態へ更新
        box.btnBase.get('confirm).get.isEnabled = true
        box.revalidate
      }
    }
    
    //出金メインダイヤログ表示
    tool.showBox(box){ (box,c) => }
  }
  
}
