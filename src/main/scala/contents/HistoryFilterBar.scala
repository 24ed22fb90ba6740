/*
 * Clickable bar that shows a comment summarising the history filter and keeps the filter
 * parameters in an insertion-ordered map seeded from initData. Pressing it fills a SettingScreen
 * with the parameters and pulls it down as a popup. On close, the screen's values are merged back
 * and free-form dates are remembered; onUpdateFilter fires only if the recomputed comment changed.
 * getDateFromTo turns the from/to entries into concrete date-times, and createComment and
 * filterSettingBuild are hooks with empty defaults.
 */
package contents

import ui._
import raptor._
import app._
import assist.SettingScreen
import java.util.Calendar
import scala.collection._

/* ---------------------------------------------------------------------------------------------------
 * 履歴リスト：フィルターバー
 *   
 * ---------------------------------------------------------------------------------------------------- */
class HistoryFilterBar(val initData:Seq[(String,Any)], footerText:String = null) extends Popupper with FullStyle {
  
  var _comment:String = ""
  
  private var _currTime:RDateTime = null
  /**
   * A fresh map built from initData, so edits here never alter initData itself.
   */
  val _param:mutable.Map[String,Any] = mutable.LinkedHashMap.empty[String,Any] ++ initData
  
  // タイトルバーのアイコン(矢印アイコン)
  private val launchImg = Images('cmn_dropdown_arrow)
  private val imgLen = launchImg.getIconWidth
  private val imgHeight = launchImg.getIconHeight
  
  /* -------------------------------------------------------------------------------------------------------- *
   * フィルター情報の更新時イベント
   * -------------------------------------------------------------------------------------------------------- */
  var onUpdateFilter:immutable.Map[String,_] => Unit = {filterParam =>}
  
  val updateButton = new FilterButton('filter_update, Attr('text->"更新")) with EventTerminator
  
  locally {
    padding(6,0,0,0)
    styleId ='filter_bar
    onPress(onPressFunc)
    
    append(updateButton)
    
    onMeasure = { () =>
      // 高さは、文字の高さとボタンの高さで最大のものをとることにする。
      updateButton.doMeasure()
      
      // Height is the larger of the font height plus 12 and the button height; width is the
      // comment width plus 6 plus the button width.
      val h = padding.top_bottom + ((fm.height + 12) max updateButton.client.h)
      
      (padding.left_right + (tool.stringWidth(fm, _comment) + 6) + updateButton.client.w, h)
    }
    
    onLayout = { () =>
      updateButton.doMeasure()
      updateButton.doLayout()
      updateButton.offset(client.w - padding.right - updateButton.client.w, padding.top)
    }
  }
  
  /** -------------------------------------------------------------------------------
   *  保存パラメータをイベントなしで設定し、コメントが変わったかを返す。
   */
  def setParamWithoutEvent(saveParam:Any):Boolean = {
    // Resets to initData before overlaying the saved map, so keys missing from saveParam return to
    // their defaults. A null saveParam restores plain defaults. Returns true only if the comment
    // text changed, and fires no event.
    _param.clear()
    _param ++= initData
    if (saveParam != null) {
      // saveParam must be a Map; any other non-null value throws ClassCastException.
      _param ++= saveParam.asInstanceOf[immutable.Map[String,Any]]
    }
    
    val newComment = createComment
    val filterUpdate = (newComment != _comment)
    if (filterUpdate) {
      _comment = newComment
    }
    
    filterUpdate
  }
  
  /** -------------------------------------------------------------------------------
   *  フィルター日付を保持する。
   */
  def setFilterDate(currTime:RDateTime){
    _currTime = currTime
  }
  
  /** -------------------------------------------------------------------------------
   *  自動更新区分チェック。
   */
  def isUpdateTypeAuto:Boolean = {
    // A missing "updateType" counts as automatic updating.
    _param.getOrElse("updateType", "AUTO") == "AUTO"
  }
  
  /** -------------------------------------------------------------------------------
   *  期間の抽出
   */
  def getDateFromTo(tool:UITool):(RDateTime,RDateTime) = {
    val now = tool.raptor.nowOnServerTime()
    val realToday = now.toRDate()
    val bisToday = tool.raptor.getTodayAsBussinessDay()
    
    // 当日は、実日付と営業日付の早いほうとする。
    val today = if (realToday < bisToday) realToday else bisToday
    
    // A missing "from" means DAY. NYCL starts at the NYCL time on the business date, and MONTH on
    // day 1 of today's month. Any other text is parsed as a date-time.
    val from = (_param.getOrElse("from", "DAY").toString match {
    case "NYCL" => RDateTime(bisToday, tool.raptor.getNYCLTime())
    case "DAY"  => RDateTime(today, RTime(0,0,0))
    case "MONTH"=> RDateTime(new RDate(today.year,today.month,1), RTime(0,0,0))
    case fromAnyDate => RDateTime.parse(fromAnyDate)
    })
    
    val to = (_param.getOrElse("to", "DAY").toString match {
    // NYCL ends on bisToday.after(1) one second before the NYCL hour; for example, an hour of 7
    // gives 06:59:59.
    case "NYCL" => RDateTime(bisToday.after(1),RTime(tool.raptor.getNYCLTime().hour - 1, 59, 59))
    case "DAY"  =>
      // その日の終わりは、翌日の23:59:59
      val c = from.toRDate().toCalendar()
      c.add(Calendar.DATE, 1)
      RDateTime(RDate(c), RTime(23, 59, 59))
    case "MONTH"=> 
      // その月の終わりは、その月の末日の23:59:59
      val c = from.toRDate.toCalendar()
      // The last day comes from the calendar, so February gives 28 or 29, and other months give 30
      // or 31.
      val endDay = c.getActualMaximum(Calendar.DATE)
      RDateTime(new RDate(from.year,from.month,endDay), RTime(23, 59, 59))
    case toAnyDate => RDateTime.parse(toAnyDate)
    })
    
    (from, to)
  }
  
  /** -------------------------------------------------------------------------------
   *  ヘッダーテキスト用の期間文字列取得
   */
  def getTextFromTo:(String,String) = {
    // Maps keywords to header labels and shows a free-form string as it is; any other type matches
    // no case and throws MatchError.
    val from = _param.getOrElse("from", "DAY") match {
    case "NYCL" => "NYOpen"
    case "DAY"  => "当日始"
    case "MONTH"=> "当月始"
    case fromAnyDate:String => fromAnyDate
    }
    
    val to = _param.getOrElse("to", "DAY") match {
    case "NYCL" => "NYClose"
    case "DAY"  => "翌日終"
    case "MONTH"=> "月末"
    case toAnyDate:String => toAnyDate
    }
    
    (from, to)
  }
  
  
  /** -------------------------------------------------------------------------------
   *  コメント文字列の作成
   */
  def createComment:String = ""
  
  /** -------------------------------------------------------------------------------
   *  コメント文更新
   */
  def updateComment(){
    _comment = createComment
  }
  
  /** -------------------------------------------------------------------------------
   *  設定画面の構築
   *  独自のフィルター項目を外部から
   */
  def filterSettingBuild(s:SettingScreen) {}
  
  /** -------------------------------------------------------------------------------
   *  条件クリア時に設定画面を再レイアウトするか。
   */
  def onResizeResetToDefault():Boolean = false
  
  
  /** -------------------------------------------------------------------------------
   * フィルター条件の抽出
   */
  def getParam:immutable.Map[String, Any] = _param.toMap
  
  /** -------------------------------------------------------------------------------
   * クリック時動作
   */
  def onPressFunc(e:Event) {
    val c =
      // Without footerText the screen is built from the parameter keys; with it, the footer-label
      // variant is used.
      if (footerText == null) HistoryFilterSetting.build(_param.keys.toSeq:_*) else  HistoryFilterSetting.buildWithFooterLabel(footerText)
    
    filterSettingBuild(c)
    
    c.setParam(_param.toMap)
    
    val popup = new Popup(c, {p =>
      val c = p.content.asInstanceOf[SettingScreen]
      
      // Merges the screen's values into _param. Keys the screen does not return keep their earlier
      // values.
      _param ++= c.getParam
      
      // 任意日付の保持
      _param.getOrElse("from", "DAY").toString match {
      case "NYCL" | "DAY" | "MONTH" =>
      // A free-form from date is also kept under anyDateFrom, so it remains after from switches
      // back to a keyword.
      case anyFrom => _param("anyDateFrom") = anyFrom
      }
      
      _param.getOrElse("to", "DAY").toString match {
      case "NYCL" | "DAY" | "MONTH" =>
      case anyTo => _param("anyDateTo") = anyTo
      }
      
      // コメント更新
      val newComment = createComment
      // Only a changed comment fires onUpdateFilter and repaints. Edits that leave it the same are
      // stored silently.
      if(newComment.compareTo(_comment) != 0){
        _comment = newComment
        onUpdateFilter(_param.toMap)
        repaint()
      }
    })
    
    c.onClick{e=>
      Option(e.target.id).foreach{
      case 'clearBtn => 
        // Clearing resets only the screen to initData; _param changes when the popup closes and
        // merges.
        c.setParam(initData.toMap)
        c.repaint()
        
        if (onResizeResetToDefault()) {
          UI.runOnUI{
            popup.content.revalidate()
            popup.revalidateWindow()
          }
        }
        
      case 'ok => 
        popup.close()
      case _ =>
      }
    }
    
    c.on('onWinResize){ ev =>
       popup.revalidateWindow()
      ev.consume()
    }
    
    pulldown(popup)
  }
  
  /** -------------------------------------------------------------------------------
   * 描画
   */
  override def paint(g:Graph) {
    if (isRollover) {
      g.color = strong
      g.g2.fillRoundRect(0, 0, client.w, client.h, 5, 5)
    }
    
    g.color = border
    g.g2.drawRoundRect(0, 0, client.w - 1, client.h - 1, 5, 5)
    
    val x = padding.left
    val y = padding.top 
    // The comment stops 8 pixels before the update button when that is visible, otherwise before
    // the arrow image, which is drawn only then.
    val ix = client.w - padding.left_right - imgLen
    val w = 
      if (updateButton.isVisible) {
        client.w - padding.left_right - 8 - updateButton.client.w
      } else {
        client.w - padding.left_right - 8 - (imgLen) 
      }
    val h = client.h - padding.top_bottom
    
    g.font = font
    g.color = color
    g.drawS(_comment, x, y, w, h, Style.LEFT, Style.CENTER)
    
    if (!updateButton.isVisible) {
      val n = if (isPress) 1 else if (isRollover && isEnabled) 3 else (if (!isEnabled) 2 else 0)
      launchImg(n).paintIcon(tool.swing, g.sg, ix, y + (h - imgHeight) / 2)
    }
  }
}
