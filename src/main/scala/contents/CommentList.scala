/*
 * Shows comments in a table with add and delete buttons and a cp-code filter bar, and builds the
 * dialogs that create or edit one comment. Both dialogs read every field of a CommentEditBox into
 * a new CommentData. A new comment goes to tool.commentManager.appendComment, an edited one to
 * updateComment, and deletions go to removeAllComment. onResume connects the model to the tool and
 * onPause or onDispose disconnect it. Table state, font size and filter are written by onSaveParam
 * and read back by onParamApplied.
 */
package contents

import util.Config
import ui.RowData
import ui.RowRender
import ui.RowRenderFactory
import ui.Compo
import ui.DButton
import ui.Attr
import ui.Table
import ui.TableFont
import ui.AdvRowMenu
import ui.UITool
import ui.DialogBox
import ui.SimpleDialogBox
import app.CommentData
import app.CommentAttr
import sound.SoundEffect
import assist.SettingScreen
import assist.RowValue
import raptor.RDateTime
import raptor.RDecimal
import raptor.RTime
import raptor.RCAshiType
import desktop.OptionSettingListener
import desktop.Content
import desktop.Content.PA_INIT
import scala.reflect.Selectable.reflectiveSelectable

/**
 * The add dialog lives on the companion object, so it needs only a UITool and the preset values;
 * the panel's own add button calls it with fixed defaults.
 */
object CommentList {
  /**新規コメント追加ボックス*/
  def createCommentAddBox(
    tool:UITool,
    _location:CommentLocationType,
    _timing:CommentTimingType,
    _display:CommentDisplayType,
    cpCode:Int,
    _dateTime:RDateTime,
    rate:RDecimal,
    chartX:Double,
    chartY:Double
  ) = {

    val title = "コメントの新規追加"
    val btnName = "新規コメント追加"

    // Seed data for the editor: key 0L, empty text, the default comment and rate-label attributes,
    // time 00:00:00, minute 1, sound kind 0 with the repeat-alert sound, and every RCAshiType
    // selected with the all flag set to true.
    val emptyData = new CommentData(
      0L,
      tool.raptor.cpMap(cpCode),
      _dateTime,
      _display,
      "",
      _location,
      chartX,
      chartY,
      _timing,
      rate,
      CommentAttr.commentInstance,
      CommentAttr.rateLabelInstance,
      new RTime(0, 0, 0),
      1,
      0,
      SoundEffect.playConfig(SoundEffect.SND_REPEAT_ALERT),
      true,
      RCAshiType.values.toSet
    )

    val commentEditBox = new CommentEditBox(emptyData)

    val box = new SimpleDialogBox(true)
    box.title = title
    box.contents = new CommentBoxScroller(commentEditBox)
    box.btnBase.addItemC1('way1, btnName)
    box.btnBase.addItemC2('cancel, "中止")
    box.defaultButton = 'way1
    box.btnBase.onClick{ e =>
      e.target.id match {
        // Clicks whose target has no id are ignored.
        case null =>
        case Symbol("cancel") =>
          box.close(e.target)
        case Symbol("way1") =>
          // If inputChk fails, the dialog stays open and nothing is appended.
          if(commentEditBox.inputChk) {
            box.close(e.target)
            val location = CommentLocationType(commentEditBox.locationRadio.getValue)
            // displayTarget yields a pair: whether all ashi types are shown, and the chosen set.
            val (displayAllAshi, displayAshi) = commentEditBox.displayTarget.getValue
            val date = commentEditBox.getSelectedDateTime
            // The picker's Option is unwrapped with get, so this throws if no code is selected.
            val cp = tool.raptor.cpMap(commentEditBox.cpPicker.getValue.get)
            val display = CommentDisplayType(commentEditBox.display.getValue)
            val text = commentEditBox.textInput.text
            // A rate is stored only for the Rate location; every other location stores null, the
            // same null the add button passes as the preset rate.
            val decimal = if(CommentLocationType.Rate == location){
              commentEditBox.locationRadio.rateInput.value
            } else null
            val timing = CommentTimingType(commentEditBox.timingRadio.getValue)
            val time = commentEditBox.locationRadio.timeMinCompo.timeInput.getValue()
            // An invalid minute entry falls back to 1, through both the error default and
            // getOrElse.
            val minute = commentEditBox.locationRadio.timeMinCompo.minuteInput.getValueOrError(Some(1)).getOrElse(1)
            // The radio value is turned into an Int through its string. Kind 0 always uses the
            // repeat-alert config. Any other kind, for example "2", keeps soundKind 2 and takes
            // its sound from commSound.
            val soundKind = commentEditBox.soundSetting.soundKindRadio.getValue.get.toString.toInt
            val info = commentEditBox.soundSetting.soundKindRadio.getValue.get.toString.toInt match {
              case 0 => SoundEffect.playConfig(SoundEffect.SND_REPEAT_ALERT)
              case _ => commentEditBox.soundSetting.commSound.getAsPlayInfo
            }
            // Two CommentAttr values are built, one for the comment text and one for the rate
            // label, each from its own config panel. Colours come from the colour buttons'
            // backgrounds.
            val comment =
              new CommentData(
                0L,
                cp,
                date,
                display,
                text,
                location,
                commentEditBox.locationRadio.chartX,
                commentEditBox.locationRadio.chartY,
                timing,
                decimal,
                new CommentAttr(
                  commentEditBox.display.commentAttrConfig.fontColor.btn.background,
                  commentEditBox.display.commentAttrConfig.fontSize.getValue,
                  commentEditBox.display.commentAttrConfig.boldButton.isCheck,
                  commentEditBox.display.commentAttrConfig.italicButton.isCheck,
                  commentEditBox.display.commentAttrConfig.borderCheck.isCheck,
                  commentEditBox.display.commentAttrConfig.borderColor.btn.background,
                  commentEditBox.display.commentAttrConfig.fillCheck.isCheck,
                  commentEditBox.display.commentAttrConfig.fillColor.btn.background
                ),
                new CommentAttr(
                  commentEditBox.display.rateLabelAttrConfig.fontColor.btn.background,
                  commentEditBox.display.rateLabelAttrConfig.fontSize.getValue,
                  commentEditBox.display.rateLabelAttrConfig.boldButton.isCheck,
                  commentEditBox.display.rateLabelAttrConfig.italicButton.isCheck,
                  commentEditBox.display.rateLabelAttrConfig.borderCheck.isCheck,
                  commentEditBox.display.rateLabelAttrConfig.borderColor.btn.background,
                  commentEditBox.display.rateLabelAttrConfig.fillCheck.isCheck,
                  commentEditBox.display.rateLabelAttrConfig.fillColor.btn.background
                ),
                time,
                minute,
                soundKind,
                info,
                displayAllAshi,
                displayAshi
              )
            box.close(e.target)
            // The comment is appended with key 0L, just like emptyData.
            tool.commentManager.appendComment(comment)
          }
      }
    }

    box
  }
}

/**コメントリスト*/
class CommentList(paramJson:String) extends OptionSettingListener {

  // Runs at construction. MEDIUM is given as the default font size type for the JSON parameters.
  changeTitle("コメント")
  setParamAsJson(paramJson, Map("tablefontsizetype" -> TableFont.MEDIUM))

  val model = new CommentListModel

  val addBtn = new DButton('addBtn, Attr('text -> "新規追加", 'focus -> false), 'dlg_btn01); append(addBtn)

  /**
   * isEnabled is a def, so it is checked again on each repaint; the table field defined later
   * exists by then. The button is enabled only while at least one row is selected.
   */
  val delBtn = new DButton('delBtn, Attr('text -> "削除", 'focus -> false), 'dlg_btn03) {
    override def isEnabled = table.selection.headOpt.isDefined
  }; append(delBtn);

  /**
   * cp 0 means no filter.
   */
  val initFilterData = Seq( "cp" -> 0 )
  val filterbar = new FilterBar(initFilterData: _*)
  // A missing or non-Int "cp" becomes 0. The filter keeps every row when cp is at most 0,
  // otherwise only rows whose cp code matches. For example, cp 3 keeps rows with code 3.
  filterbar.onUpdateFilter = {p =>
    val cp = p.getOrElse("cp", 0) match{
      case code:Int => code
      case _ => 0
    }
    model.setFilter{d => (cp <= 0) || (cp == d.cp.code)}
  }
  append(filterbar)
  //+++++++++++++++++++++++++++++++++++++++++
  //コメント変更ボックス
  //-----------------------------------------
  /**コメント変更ボックス*/
  def createCommentEditBox(value:CommentData, title:String, btnName:String):SimpleDialogBox = {
    // Unlike the add dialog, this one keeps value.key, so updateComment replaces the existing
    // comment.
    val commentEditBox = new CommentEditBox(value)
    val box = new SimpleDialogBox(true)
    box.title = title
    box.contents = new CommentBoxScroller(commentEditBox)
    box.btnBase.addItemC1('way1, btnName)
    box.btnBase.addItemC2('cancel, "中止")
    box.btnBase.onClick{ e =>
      e.target.id match {
        case Symbol("cancel") =>
          box.close(e.target)
        case Symbol("way1") =>
          if(commentEditBox.inputChk) {
            val location = CommentLocationType(commentEditBox.locationRadio.getValue)
            val (displayAllAshi, displayAshi) = commentEditBox.displayTarget.getValue
            val date = commentEditBox.getSelectedDateTime
            val cp = tool.raptor.cpMap(commentEditBox.cpPicker.getValue.get)
            val display = CommentDisplayType(commentEditBox.display.getValue)
            val text = commentEditBox.textInput.text
            val decimal = if(CommentLocationType.Rate == location){
              commentEditBox.locationRadio.rateInput.value
            } else null
            val timing = CommentTimingType(commentEditBox.timingRadio.getValue)
            val time = commentEditBox.locationRadio.timeMinCompo.timeInput.getValue()
            val minute = commentEditBox.locationRadio.timeMinCompo.minuteInput.getValueOrError(Some(1)).getOrElse(1)
            val soundKind = commentEditBox.soundSetting.soundKindRadio.getValue.get.toString.toInt
            val info = commentEditBox.soundSetting.soundKindRadio.getValue.get.toString.toInt match {
              case 0 => SoundEffect.playConfig(SoundEffect.SND_REPEAT_ALERT)
              case _ => commentEditBox.soundSetting.commSound.getAsPlayInfo
            }
            val c =
              new CommentData(
                value.key,
                cp,
                date,
                display,
                text,
                location,
                commentEditBox.locationRadio.chartX,
                commentEditBox.locationRadio.chartY,
                timing,
                decimal,
                new CommentAttr(
                  commentEditBox.display.commentAttrConfig.fontColor.btn.background,
                  commentEditBox.display.commentAttrConfig.fontSize.getValue,
                  commentEditBox.display.commentAttrConfig.boldButton.isCheck,
                  commentEditBox.display.commentAttrConfig.italicButton.isCheck,
                  commentEditBox.display.commentAttrConfig.borderCheck.isCheck,
                  commentEditBox.display.commentAttrConfig.borderColor.btn.background,
                  commentEditBox.display.commentAttrConfig.fillCheck.isCheck,
                  commentEditBox.display.commentAttrConfig.fillColor.btn.background
                ),
                new CommentAttr(
                  commentEditBox.display.rateLabelAttrConfig.fontColor.btn.background,
                  commentEditBox.display.rateLabelAttrConfig.fontSize.getValue,
                  commentEditBox.display.rateLabelAttrConfig.boldButton.isCheck,
                  commentEditBox.display.rateLabelAttrConfig.italicButton.isCheck,
                  commentEditBox.display.rateLabelAttrConfig.borderCheck.isCheck,
                  commentEditBox.display.rateLabelAttrConfig.borderColor.btn.background,
                  commentEditBox.display.rateLabelAttrConfig.fillCheck.isCheck,
                  commentEditBox.display.rateLabelAttrConfig.fillColor.btn.background
                ),
                time,
                minute,
                soundKind,
                info,
                displayAllAshi,
                displayAshi
              )
            // The update is sent while the box is still open, and closing stays the final step as
            // the note requires.
            tool.commentManager.updateComment(c)
            box.close(e.target) //最後にcloseすること
          }
        // Other ids, null among them, are ignored.
        case _ =>
      }
    }
    box
  }

  //============================================================================
  // フィールド
  //============================================================================

  val table = new Table
  table.model = model
  // Several rows can be selected; the delete button removes every selected row.
  Table.prepareMultiSelection(table)
  // Repainting makes the delete button re-evaluate its enabled state after each selection change.
  table.onSelect{ e =>
    delBtn.repaint()
  }

  val rowMenu = new AdvRowMenu(model)
  // The predicate shows "変更" only for CommentRow rows.
  rowMenu.addItem('doChange, "変更", _ match {
    case c:CommentRow => true
    case _ => false
  })
  rowMenu.onMenuClick{ (ev, detail) =>
    // The menu detail is cast to a pair whose first element is the row id. An id the model no
    // longer has yields None and does nothing.
    val rowId = detail.asInstanceOf[(Any, Any)]._1
    model.getByID(rowId).foreach{
      case row:CommentRow =>
        // The close callback is empty because saving happens in the dialog's own click handler.
        tool.showBox(createCommentEditBox(row.src, "コメントの変更", "コメント変更"), { (d:DialogBox, c:Compo) => })
      case _ =>
    }
  }
  table.setRowMenu(rowMenu)

  // One render object is shared by every row and gets the row's data on each call. A caller must
  // finish with it before asking for the next row. onChangeStyle rebuilds it so that style changes
  // take effect.
  table.rowRenderFactory = new RowRenderFactory {
    private var render1 = new CommentRowRender(table)

    def getRowRender(row:RowData):RowRender = {
      render1.data = row
      render1
    }

    def onChangeStyle() {
      render1 = new CommentRowRender(table)
    }
  }
  append(table)

  // Preferred size 400 by 200.
  onMeasure = { () => (400, 200) }

  // Add and delete buttons are laid out left to right at 60 by 30, with 5 px gaps. The filter bar
  // takes the rest of the width, and the table fills the space below it. For example, with a
  // content width of 480 and both buttons 60 wide, the filter gets 480 − 60 − 5 − 60 − 5 = 350.
  onLayout = { () =>

    val x = padding.left
    var y = padding.top
    val w = client.w - padding.left_right
    var h = client.h - padding.top_bottom

    var cx = padding.left; {
      addBtn.doMeasure()
      val (cw, ch) = (60, 30)
      addBtn.doLayoutWith(cw, ch)
      addBtn.offset(cx, y)
      cx += addBtn.client.w + 5
    }

    { //削除ボタン
      delBtn.doMeasure()
      val (cw, ch) = (60, 30)
      delBtn.doLayoutWith(cw, ch)
      delBtn.offset(cx, y)
      cx += delBtn.client.w + 5
    }

    //フィルター
    val fw = w - addBtn.client.w - 5 - delBtn.client.w - 5
    filterbar.doMeasure()
    filterbar.doLayoutWith(fw, -1)
    filterbar.offset(cx, y)
    // The table starts 9 px below the filter bar's measured height, and its height shrinks by the
    // same amount.
    y += filterbar.scroll.h + 9
    h -= filterbar.scroll.h + 9

    //テーブル
    val (cw, ch) = (w, h)
    table.doMeasure()
    table.doLayoutWith(cw, ch)
    table.offset(x, y)
  }

  onClick{ e =>
    e.target.id match {
      // New comments start on Candle, Always and Text, with the default cp code, the server's
      // current time, no rate and the chart position 0.5, 0.5.
      case Symbol("addBtn") =>
        tool.showBox(
          CommentList.createCommentAddBox(
            tool,
            CommentLocationType.Candle,
            CommentTimingType.Always,
            CommentDisplayType.Text,
            tool.appSetting.getDefaultCPCode,
            tool.raptor.nowOnServerTime,
            null,
            0.5,
            0.5
          ),
          { (d:DialogBox, c:Compo) => }
        )
      case Symbol("delBtn") =>
        // Each selected id is looked up with get, so every selected id must still exist in the
        // model.
        val delKeys = table.selection.iterator.map{ a => model.getByID(a).get.src.key }.toSeq
        tool.commentManager.removeAllComment(delKeys)
      case _ =>
    }
  }

  //============================================================================
  // 公開メソッド
  //============================================================================
  override def onInit() {
    // Parameters are applied first. Then "commentKey" is removed so it acts only once: its string
    // is parsed to a Long, selected, and scrolled into view.
    onParamApplied(PA_INIT)
    param.remove("commentKey").foreach{
      case s:String =>
        val key = s.toLong
        table.selection.set(key)
        table.adjustScroll(key)
    }
  }

  /**
   * 再表示するときの処理です。
   */
  def onResume() {
    // Reconnects the model to the tool's data; the pause and dispose handlers undo this.
    model.setSource(tool)
  }

  /**
   * このパネルのデータ元をモデルから切断します。
   */
  def onPause() {
    model.disconnectSource()
  }

  /**
   * 破棄するときの処理です。
   */
  def onDispose() {
    model.disconnectSource()
  }

  /**
   * オプション設定変更イベントです。
   */
  def onChangeOptionSettings() {
    // The filter bar is refreshed and laid out again after option settings change.
    filterbar.updateComment
    filterbar.revalidate()
  }

  /**
   * パラメータが適用されたときの処理です。
   */
  override def onParamApplied(paStatus:Int) {
    // A missing filter gives null. The table's saved state is restored, then sorting and structure
    // are re-applied so the view matches it.
    filterbar.setParam(param.getOrElse("filter", null))
    table.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM))
    table.model.setSaveParam(param.get("table"))
    table.model.onSortChanged
    table.onStructureChanged()
  }

  /**
   * 保存するパラメータを設定します。
   */
  override def onSaveParam() {
    // Saves the same three keys that onParamApplied reads.
    param("table") = table.model.getSaveParam
    param("tablefontsizetype") = table.tableFont.getSizeType
    param("filter") = filterbar.getParam
  }

  /**
   * テンプレートのコメントを生成する
   */
  override def makeTemplateComment(p:Map[String, Any]):String = ""

  /**
   * コンテンツの設定画面情報を返します。
   */
  override def getSettingScreen():SettingScreen = {
    // Adds the font size radio setting. The capture button is added only outside demo mode. The
    // footer click handler matches ids without acting on them.
    val s = Content.createBaseSetting
    s.addRow("tablefontsizetype", "一覧のフォントサイズ", RowValue.radio(Seq(
      TableFont.SMALL -> "小",
      TableFont.MEDIUM -> "中",
      TableFont.LARGE -> "大"
    )))
    if(!Config.isDEMO) {
      s.footer.addItemSC2('sendCapture, "キャプチャ送信")
    }
    s.footer.addItemSC2('template, "テンプレートの適用・保存・管理")
    s.footer.onClick{ e =>
      e.target.id match {
        case null =>
        case _ =>
      }
    }
    s
  }

  override def kind = "comment"

  /**
   * Prefix used when sending a capture of this panel.
   */
  protected def sendCapturePrefix():String = "コメント"
}
