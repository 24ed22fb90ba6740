//==============================================================================
// コメント編集ダイアログボックス
//==============================================================================
package contents

import raptor.{RDate, RDateTime, RSide}
import ui.{Compo, Layout, PopupRoot, TextInput, Toast}
import util.Config
import sound.SoundAPI
import app.{CommentData, CommSound}
import assist.{CPPicker, RowValue, RadioRowValue, DatePickerS, TimeSelector}
import scala.reflect.Selectable.reflectiveSelectable

//==============================================================================
// コメント編集ダイアログ
//==============================================================================
class CommentEditBox(commentData:CommentData) extends PopupRoot with Layout.RowList {

  //---------------------------------------------------------
  // コンテンツ作成
  //---------------------------------------------------------
  val calendar: Compo { val datePicker: DatePickerS; val timePicker: TimeSelector } = new Compo {
    // The refinement type on `calendar` exposes `datePicker` and `timePicker` to the rest of the
    // dialog, and the `reflectiveSelectable` import lets calls on them resolve through it.
    val datePicker = new DatePickerS

    // children register
    append(datePicker)
    // The picker is built with the symbol `'time`, the enclosing dialog itself and the
    // hours-and-minutes form type; it is appended right after the date picker, so the layout below
    // sees exactly these two children in that order.
    val timePicker = new TimeSelector('time, CommentEditBox.this, TimeSelector.FORMTYPE_HHMM)
    append(timePicker)

    // The width adds each child's scrolled width with `gap` between neighbours, plus left and
    // right padding, and the height is the tallest child plus top and bottom padding. For example,
    // widths 200 and 80, a gap of 5 and padding of 4 on each side give 200 + 5 + 80 + 8 = 293.
    onMeasure = {() =>
      // 計測
      children.foreach{_.doMeasure()}
      val w = children.map{_.scroll.w}.reduce{(a, b) => a + b + gap} +
        padding.left_right
      val h = children.map{_.scroll.h}.max + padding.top_bottom

      // 設定
      (w, h)
    }

    // Puts the date picker at the left padding and the time picker to its right, and centres each
    // vertically against the tallest child.
    onLayout = {() =>
      var x = padding.left
      val y = padding.top

      // 先に子要素を計測
      children.foreach{_.doMeasure}
      val h = children.map{_.scroll.h}.max
      datePicker.doMeasure()
      timePicker.doMeasure()
      // Both pickers are laid out with the same height `hh`, the larger of their two measured
      // heights, so they line up as one row.
      val hh = datePicker.scroll.h max timePicker.scroll.h
      datePicker.doLayoutWith(-1, hh)
      // Vertical centring: with h = 30 and a client height of 24, the picker sits 3 pixels below
      // the top padding.
      datePicker.offset(x, y + (h - datePicker.client.h) / 2)
      // The time picker starts 5 pixels after the date picker's laid-out width.
      x += datePicker.client.w + 5
      timePicker.doLayoutWith(-1, hh)
      timePicker.offset(x, y + (h - timePicker.client.h) / 2)
    }
  }
  addRow("calendarSelect", "日付", calendar)

  /**
   * When the currency pair changes, the rate input switches to the new pair and is prefilled with
   * its current bid, if the rate DB has one. The handler reads `locationRadio`, which is assigned
   * further down, so it depends on not firing before that assignment.
   */
  val cpPicker = new CPPicker
  cpPicker.onChange{newCP =>
    locationRadio.rateInput.cp = newCP
    tool.raptor.rateDB.rate(newCP).foreach{rate =>
      locationRadio.rateInput.value = rate.bid
    }
    locationRadio.rateInput.repaint()
  }
  addRow("cp", "通貨ペア", cpPicker)

  // 表示位置
  val locationRadio = new LocationRadio(this)
  // Any change of display position re-derives which date, time and alert controls are enabled and
  // re-checks the rate field's error state.
  locationRadio.on('onToggle) {e =>
    updateCalendarPickerEnable()
    updateRateInputError()
  }
  addRow("location", "表示位置", locationRadio)

  // 音
  val soundSetting: Layout.CenterOffsetValue { val soundKindRadio: RadioRowValue; val commSound: CommSound } = new Layout.CenterOffsetValue {
    // 縦並びレイアウト
    Layout.setVerticalLayoutTo(this, 10)

    // アラート音の有効無効
    val soundKindRadio = RowValue.radio(AlertEditBox.soundKindItems)
    // The clicked item's id name is parsed as an integer: 0 turns the sound controls off, and any
    // other value turns them on. The file button is enabled only when the sound type is "local".
    soundKindRadio.onClick {e =>
      Option(e.target.id) match {
      case Some(a) =>
        a.name.toInt match {
        case 0 => // OFF
          commSound.setEnabled(false)
        case _ => // 有効
          commSound.getAsPlayInfo
          commSound.setEnabled(true)
          commSound.typeRad.fileBtn.isEnabled = (commSound.getTypeValue == "local")
        }
      case None => // nop
      }
    }
    append(soundKindRadio)

    // The configured sound types are read as a sequence of string maps and handed to `CommSound`
    // as its choices.
    val soundTypeSeq:Seq[Map[String, String]] = Config("alertSoundType").asInstanceOf[Seq[Map[String, String]]]
    // The volume is passed as a function, so the master volume is read each time `CommSound` calls
    // it rather than fixed here.
    val commSound = new CommSound(soundTypeSeq, () => SoundAPI.masterVolume.getVolume)
    append(commSound)
    override def getCenterOffsetY = 8
  }
  addRow("soundSetting", "時間前アラート音", soundSetting)

  // 表示タイプ選択
  val display = new RadioDisplay(using this)
  // Choosing Text forces the timing to Always, and choosing RateLabel forces the position to Rate.
  // These values are set first, so that the three update calls below read them.
  display.on('onToggle) {e =>
    CommentDisplayType(display.getValue) match {
    case CommentDisplayType.Text =>
      timingRadio.setValue(CommentTimingType.Always.code)
      timingRadio.repaint()

    case CommentDisplayType.RateLabel =>
      locationRadio.setValue(CommentLocationType.Rate.code)
      locationRadio.repaint()

    case _ =>
    }

    updateCalendarPickerEnable()
    updateRateInputError()
    updateLocationRadioEnable()
  }
  addRow("display", "表示方法", display)

  // コメント
  val textInput = TextInput.forComment('inputComment, "", 100)
  textInput.preferredWidth = 300
  textInput.maxLength = 100
  textInput.onChange{(e, o, n) => repaint()}
  addRow("textInput", "コメント", textInput)

  val timingRadio = new TimingRadio
  addRow("timing", "表示タイミング", timingRadio)

  val displayTarget = new DisplayTargetCompo
  addRow("displayTarget", "表示対象", displayTarget)

  // イベント登録
  on('onChangeLocationEditValue) {e =>
    e.detail match {
    case location:CommentLocationType =>
      locationRadio.setValue(location.code)
      updateCalendarPickerEnable()
      updateRateInputError()
      updateLocationRadioEnable()
    case _ =>
    }
    e.consume()
  }
  padding(0, 0, 0, 0)

  //---------------------------------------------------------
  // コンテンツの値から日時の取得
  //---------------------------------------------------------
  def getSelectedDateTime = {
    // Combines the picked date and time into one date-time; `inputChk` compares it with server
    // time for candle placement.
    val date = calendar.datePicker.selectedDate
    val time = calendar.timePicker.getValue
    RDateTime(date, time)
  }

  //---------------------------------------------------------
  // アタッチ時処理
  //---------------------------------------------------------
  override def onAttached() {
    super.onAttached()

    // カレンダー初期化
    var selectedDate:RDate = null
    var code = 0
    // The calendar's upper bound is the later of ten years after the server's current time and the
    // comment's insert date. A comment dated beyond that ten-year window therefore stays
    // selectable.
    val tenYearsAfter = tool.raptor.nowOnServerTime.afterYears(10).toRDate
    val toDate =
      if (commentData.insertDate.toRDate > tenYearsAfter) commentData.insertDate.toRDate else tenYearsAfter
    selectedDate = commentData.insertDate.toRDate
    code = commentData.cp.code
    calendar.datePicker.initialize(true, new RDate(1998, 1, 1), toDate)
    calendar.datePicker.setSelectedDate(selectedDate)
    calendar.timePicker.setValue(commentData.insertDate.toRTime)

    // 通貨ペア
    cpPicker.setValue(Option(code))

    // ロケーション
    val loc = commentData.location match {
    // A comment with no location opens with Candle selected.
    case null => CommentLocationType.Candle.code
    case loc => loc.code
    }
    locationRadio.setValue(loc)
    // The rate field always works on the SELL side, for the comment's own currency pair and saved
    // rate.
    locationRadio.rateInput.side = RSide.SELL
    locationRadio.rateInput.cp = commentData.cp
    locationRadio.rateInput.value = commentData.rate
    locationRadio.chartX = commentData.chartX
    locationRadio.chartY = commentData.chartY
    locationRadio.timeMinCompo.timeInput.setValue(commentData.repeatTime)
    locationRadio.timeMinCompo.minuteInput.setValue(Some(commentData.alertBeforeMinutes))

    // アラート
    soundSetting.soundKindRadio.setValue(Some(commentData.soundKind))
    // Both branches load the saved play info, so the chosen sound is kept even when the alert is
    // off; only the order of enabling and loading differs.
    commentData.soundKind match {
    case 0 =>
      soundSetting.commSound.set(commentData.playInfo)
      soundSetting.commSound.setEnabled(false)
    case _ =>
      soundSetting.commSound.setEnabled(true)
      soundSetting.commSound.set(commentData.playInfo)
    }

    // タイミング
    timingRadio.setValue(commentData.timing.code)

    // 表示対象
    displayTarget.setValue(commentData.displayAllAshi, commentData.displayAshi)

    // 表示方法
    display.setValue(commentData.display.code)

    // 表示用コメント
    textInput.text = commentData.comment

    // コメントスタイル
    display.commentAttrConfig.fontColor.btn.background = commentData.commentAttr.fontColor
    display.commentAttrConfig.fontSize.setValue(commentData.commentAttr.fontSize)
    display.commentAttrConfig.boldButton.isCheck = commentData.commentAttr.isBold
    display.commentAttrConfig.italicButton.isCheck = commentData.commentAttr.isItalic
    display.commentAttrConfig.borderCheck.isCheck = commentData.commentAttr.isBordered
    display.commentAttrConfig.borderColor.btn.background = commentData.commentAttr.borderColor
    display.commentAttrConfig.fillCheck.isCheck = commentData.commentAttr.isFilled
    display.commentAttrConfig.fillColor.btn.background = commentData.commentAttr.fillColor

    // ラベルスタイル
    display.rateLabelAttrConfig.fontColor.btn.background = commentData.rateLabelAttr.fontColor
    display.rateLabelAttrConfig.fontSize.setValue(commentData.rateLabelAttr.fontSize)
    display.rateLabelAttrConfig.boldButton.isCheck = commentData.rateLabelAttr.isBold
    display.rateLabelAttrConfig.italicButton.isCheck = commentData.rateLabelAttr.isItalic
    display.rateLabelAttrConfig.borderCheck.isCheck = commentData.rateLabelAttr.isBordered
    display.rateLabelAttrConfig.borderColor.btn.background = commentData.rateLabelAttr.borderColor
    display.rateLabelAttrConfig.fillCheck.isCheck = commentData.rateLabelAttr.isFilled
    display.rateLabelAttrConfig.fillColor.btn.background = commentData.rateLabelAttr.fillColor

    // Enabled states are derived only after every value is loaded. `updateCalendarPickerEnable`
    // may switch the display to ClockIcon, and `updateLocationRadioEnable` then reads that display
    // value.
    updateCalendarPickerEnable()
    updateRateInputError()
    updateLocationRadioEnable()
  }

  //---------------------------------------------------------
  // アラート情報の有効無効化
  //---------------------------------------------------------
  def updateAlertEnabled() {
    // Same rule as the click handler, but on the selected value as a string: "0" disables the
    // sound controls, and any other value enables them, with the file button enabled only for the
    // "local" type. Nothing happens when no value is selected.
    soundSetting.soundKindRadio.getValue.foreach{v =>
      v match {
      case "0" => // OFF
        soundSetting.commSound.setEnabled(false)
      case _ => // 有効
        soundSetting.commSound.setEnabled(true)
        soundSetting.commSound.typeRad.fileBtn.isEnabled = (soundSetting.commSound.getTypeValue == "local")
      }
    }
  }

  //---------------------------------------------------------
  // 日付入力コントロールの有効無効を切り替え
  //---------------------------------------------------------
  def updateCalendarPickerEnable() {
    //---------------------------------------------------------
    // カレンダーピッカーの有効無効切り替え
    //---------------------------------------------------------
    def changeDateTimeEnabled(b:Boolean) {
      calendar.datePicker.isEnabled = b
      calendar.timePicker.isEnabled = b
    }

    //---------------------------------------------------------
    // アラートの有効無効切り替え
    //---------------------------------------------------------
    def changeAlertEnabled(b:Boolean) {
      // Disables or enables each grandchild of the sound-kind radio, one level below its direct
      // children.
      soundSetting.soundKindRadio.children.foreach{c =>
        c.children.foreach{_.isEnabled = b}
      }
      // Turning the alert off also disables the sound controls. Turning it on defers to
      // `updateAlertEnabled`, so the sound controls follow the current sound-kind choice.
      if (!b) {
        soundSetting.commSound.setEnabled(b)
      } else {
        updateAlertEnabled()
      }
    }

    // Fixed turns off both the date and time pickers and the alert. Repeat turns off the date and
    // time pickers but allows the alert. Every other position enables the date and time pickers
    // and disables the alert.
    locationRadio.getValue match {
    case code if (code == CommentLocationType.Fixed.code) =>
      // 値段固定の場合、日時選択は使用できない
      changeDateTimeEnabled(false)
      changeAlertEnabled(false)

    case code if (code == CommentLocationType.Repeat.code) =>
      // 毎日繰返しは日時は指定できない
      changeDateTimeEnabled(false)

      // テキストとレートラベルは時計アイコンに切り替える
      display.getValue match {
      // Text and RateLabel are replaced by ClockIcon under Repeat; any other display type is kept.
      case code if (code == CommentDisplayType.Text.code || code == CommentDisplayType.RateLabel.code) =>
        display.setValue(CommentDisplayType.ClockIcon.code)
      case _ =>
      }

      // アラートON/OFF可能
      changeAlertEnabled(true)

    case _ =>
      // それ以外は日時選択可能
      changeDateTimeEnabled(true)
      changeAlertEnabled(false)
    }

    // Repeat mode is passed to the display only when the position is Repeat, after any display
    // change above.
    display.setRepeatMode(locationRadio.getValue == CommentLocationType.Repeat.code)
    display.repaint()
    calendar.datePicker.repaint()
    calendar.timePicker.repaint()
  }

  //---------------------------------------------------------
  // 表示タイプによってロケーションを絞る
  //---------------------------------------------------------
  def updateLocationRadioEnable() {
    CommentDisplayType(display.getValue) match {
    case CommentDisplayType.RateLabel =>
      // With RateLabel, only the item whose id equals the Rate code's symbol stays enabled; every
      // other display type enables all items.
      locationRadio.items.foreach{r =>
        r.isEnabled = (r.id == Symbol(CommentLocationType.Rate.code))
      }
    case _ =>
      locationRadio.items.foreach{_.isEnabled = true}
    }
    locationRadio.repaint()

    CommentDisplayType(display.getValue) match {
    case CommentDisplayType.Text =>
      // alwaysのみ可能
      timingRadio.alwaysRadio.isEnabled = true
      // Text allows only the Always timing; every other display type allows both Always and
      // mouse-over.
      timingRadio.mouseOverRadio.isEnabled = false
    case _ =>
      timingRadio.alwaysRadio.isEnabled = true
      timingRadio.mouseOverRadio.isEnabled = true
    }
    timingRadio.repaint()
  }

  //---------------------------------------------------------
  // レート位置表示選択時の入力値エラーチェック
  //---------------------------------------------------------
  def updateRateInputError() {
    // For the Rate position the rate is validated again. For other positions, only an empty rate
    // has its error flag cleared; a filled but invalid value keeps its error state.
    CommentLocationType(locationRadio.getValue) match {
    case CommentLocationType.Rate =>
      // 改めてチェック
      locationRadio.rateInput.checkError()
    case _ =>
      // 未入力の場合は元に戻す
      locationRadio.rateInput.value match {
      case null =>
        locationRadio.rateInput.isError = false
      case _ =>
        // nop
      }
    }
  }

  //---------------------------------------------------------
  // 入力値チェック
  //---------------------------------------------------------
  def inputChk():Boolean = {
    // Each failed check shows an error toast and returns false straight away, so only the first
    // problem is reported. RateLabel needs a rate whatever the position.
    CommentDisplayType(display.getValue) match {
    case CommentDisplayType.RateLabel =>
      locationRadio.rateInput.value match {
      case null =>
        tool.toast(Toast.forError("表示位置のレートを入力してください"))
        return false
      case _ =>
      }
    case _ =>
      // nop
    }

    CommentLocationType(locationRadio.getValue) match {
    case CommentLocationType.Rate => {
      // 表示位置がレートの場合、レートチェック
      locationRadio.rateInput.value match {
      case null =>
        tool.toast(Toast.forError("表示位置のレートを入力してください"))
        return false
      case _ =>
      }
    }

    case CommentLocationType.Repeat => {
      // 表示位置が毎日繰返しの場合、時刻チェック
      if (locationRadio.timeMinCompo.timeInput.isError) {
        tool.toast(Toast.forError("時間(毎日繰返し)は00:00～23:59の範囲で入力してください"))
        return false
      } else if (locationRadio.timeMinCompo.minuteInput.getValueOrError(None).isEmpty) {
        tool.toast(Toast.forError("時間前アラートは1 ~ 60の範囲で入力してください"))
        return false
      }
      // Only sound kind 1 with the "local" type needs a file path; every other kind passes.
      soundSetting.soundKindRadio.getValue.get.toString.toInt match {
      case 1 => // 有効
        soundSetting.commSound.getTypeValue match {
        case "local" if (soundSetting.commSound.getAsPlayInfo.pathForLocal.isEmpty) =>
          tool.toast(Toast.forError("アラート音のファイルが指定されていません。"))
          return false
        case _ => // nop
        }
      case _ =>
      }
    }

    case CommentLocationType.Candle => {
      // ローソク足の場合日時チェック
      val now = tool.raptor.nowOnServerTime
      // Only a date-time strictly later than server time is rejected, so a time equal to now is
      // accepted.
      if (getSelectedDateTime > now) {
        tool.toast(Toast.forError("表示位置がローソク足の場合は日付に未来は指定できません"))
        return false
      }
    }

    case _ =>
      // nop
    }

    // Reached only when no check above has failed.
    true
  }
}
