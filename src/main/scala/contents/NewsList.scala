/*
 * Shows a list of news headlines with a filter bar for the date and the news vendors, and a detail
 * pane below the list for the selected headline. When the date filter is "LATEST", the screen runs
 * in live mode: startNewsForPush loads the first page and then keeps the rows in sync through
 * newsDB event listeners. When the date filter is a past day, updateNews fetches one page at a
 * time, and the page selector picks which page. Both paths share the nowLoading guard,
 * lastUpdateTime and newsModel. Filter, table state, font size and split ratio are saved in
 * onSaveParam and restored in onParamApplied.
 */
package contents

import java.util.Calendar

import app.Fonts
import assist.RowValue
import assist.SettingScreen
import desktop.Content
import raptor.HeadLineDto
import raptor.NewsDB
import raptor.RDate
import raptor.RDateTime
import raptor.RNewsVendor
import ui.Attr
import ui.Column
import ui.Label
import ui.Page
import ui.PageSelector
import ui.RowData
import ui.RowRender
import ui.RowRenderFactory
import ui.Split
import ui.Style
import ui.Table
import ui.TableModel
import ui.Toast
import ui.SimpleRowRender
import contents.NewsList._
import ui.TableFont
import ui.NewsTextArea
import ui.TextAreaWithScroller
import app.FontInfo
import ui.Fonter
import ui.UITool
import ui.FontMetrics
import util.Config
import util.Log

/**
 * ニュース一覧
 */
class NewsList(paramJson:String) extends Content {
  changeTitle(Config.dic('newslisttitle, "ニュース一覧"))
  setParamAsJson(paramJson, Map("tablefontsizetype" -> TableFont.MEDIUM, "detailfontsizetype" -> TableFont.MEDIUM))
  override def kind = "news"
  override def sendCapturePrefix = "ニュース一覧"

  val vendorList = Config("informationVendorId").asInstanceOf[Seq[RNewsVendor]]

  /**
   * Default filter with date "LATEST" and every vendor in vendorList checked; onUpdateFilter falls
   * back to it when no vendor is left checked.
   */
  val initFilterData = Seq("newsdate" -> "LATEST", "newssrc" -> vendorList.map(v=> v.id -> true).toMap)
  
  val filterbar = new HistoryFilterBar(initFilterData) {
    override def filterSettingBuild(s:SettingScreen) {
      s.addRow("newsdate", "表示ニュース", new NewsDateRow(tool.raptor.nowOnServerTime.toRDate))
      s.addRow("newssrc", "配信元", RowValue.check(vendorList.map(v=> v.id -> v.text)))
    }
    
    // Returns an empty string when no vendor is checked, the date text plus "全配信元" when all are
    // checked, and otherwise the date text followed by each checked vendor's text, joined by ", ".
    // For example, two of three vendors checked gives the date label followed by those two names.
    override def createComment = {
      val p = getParam
      // FilterDate.get gives None for a value it cannot parse, so the date part is simply left out
      // of the summary.
      val newsDate = FilterDate.get(p.getOrElse("newsdate", "LATEST")).map(_.text)
      val onSet:Set[String] = p.getOrElse("newssrc", Map.empty).asInstanceOf[Map[String, Boolean]].filter(_._2).map(_._1).toSet
      val checkOn = vendorList.filter(a=> onSet.contains(a.id))
      if (checkOn.size == 0) {
        ""
      } else if (checkOn.size == vendorList.length) {
        (newsDate ++ Seq("全配信元")).mkString(", ")
      } else {
        (newsDate ++ checkOn.map(_.text)).mkString(", ")
      }
    }
  }
  append(filterbar)
  // Runs when the filter changes: it repairs an empty vendor selection, resets paging, then
  // switches between live mode and paged mode.
  filterbar.onUpdateFilter = { p =>
    // ニュース一覧では配信元が最低1つチェックされてないと困る。
    val newsSrcIds = p.getOrElse("newssrc", Map.empty).asInstanceOf[Map[String, Boolean]]
    if (newsSrcIds.filter(_._2).size == 0) {
      // Only newssrc goes back to all-checked; the date the user chose is kept.
      var init = initFilterData.toMap
      init += "newsdate" -> p.getOrElse("newsdate", "LATEST").asInstanceOf[String]
      filterbar.setParamWithoutEvent(init)
    }
    // With no page selected, updateNews falls back to page 1.
    pageSelector.selected = None
    // Live mode hides the update button and the page selector because rows arrive through newsDB
    // events rather than by page.
    if (isAutoUpdate(p)) {
      startNewsForPush
      filterbar.updateButton.isVisible = false
      pageSelector.isVisible = false
    } else{
      updateNews
      filterbar.updateButton.isVisible = true
      pageSelector.isVisible = true
    }
  }
  filterbar.updateButton.onClick { _ =>
    updateNews
  }
  /**
   * Choosing a page triggers a paged fetch of that page through updateNews.
   */
  val pageSelector = new PageSelector
  append(pageSelector)
  pageSelector.onSelectChanged { _ =>
    updateNews
  }

  /**
   * Set after each successful fetch or live update; shown as HH:MM:SS, or "--:--:--" before the
   * first load.
   */
  private[this] var lastUpdateTime:Option[RDateTime] = None
  private def lastUpdate = lastUpdateTime match {
    case Some(t) => "%02d:%02d:%02d".format(t.hour, t.minute, t.second)
    case None => "--:--:--"
  }
  /**
   * The label takes a function, so the text is built from lastUpdateTime each time it is read
   * rather than once here.
   */
  val lastUpdateLabel = Label.laziness(() => s"最終更新：${lastUpdate}")
  append(lastUpdateLabel)

  val newsModel = new NewsListModel
  val newsTable = new Table {
    model = newsModel
  }
  Table.prepareSingleSelection(newsTable)
  // A single NewsRowRender is reused for every row by swapping its data; it is rebuilt on a style
  // change so it uses the new style.
  newsTable.rowRenderFactory = new RowRenderFactory {
    private var render = new NewsRowRender(newsTable)
    override def getRowRender(row:RowData):RowRender = {
      render.data = row
      render
    }
    override def onChangeStyle() {
      render = new NewsRowRender(newsTable)
    }
  }
  
  /**
   * Blocks overlapping fetches; both the success and the error callbacks of each request reset it
   * to false.
   */
  private[this] var nowLoading = false
  
  /**
   * Set when a newly selected row opens the detail pane; the next layout scrolls the table to that
   * row once the split has its new size, then clears the flag.
   */
  private var needAdjustScrool = false
  /**
   * The detail is fetched only when the selection differs from the previous one, so repeated
   * select events for the same row do not refetch.
   */
  private[this] var lastSelected:Option[Any] = None
  newsTable.onSelect { _ =>
    val selected = newsTable.selection.headOpt
    if (selected.isEmpty) {
      hideNewsDetail
    } else if (selected != lastSelected) {
      showNewsDetail(selected.get.asInstanceOf[HeadLineDto])
      needAdjustScrool = true
    }
    lastSelected = selected
  }
  
  val newsDetail = new TextAreaWithScroller('newsDetail) {
      isVisible = false
      override def onAttached() {
        super.onAttached
        // The fonter takes getParam by name, so the detail font follows later changes to
        // detailfontsizetype.
        textArea.fonter = new NewsDetailFonter(tool, getParam)
      }
      override def createTextArea(_id:Symbol) = new NewsTextArea('newsDetail)
    }
  
  val split = Split.vertical2(newsTable, newsDetail, 18)
  append(split)

  // The last-update label sits at the top right, aligned to the bottom of the filter bar, with the
  // page selector 24px to its left. The filter bar takes the remaining width, which also excludes
  // the page selector in paged mode. The split fills the area below the bar after a 12px gap.
  onLayout = { () =>
    var x = padding.left
    var y = padding.top
    var w = client.w - padding.left_right
    var h = client.h - padding.top_bottom
    
    filterbar.doMeasure
    pageSelector.doMeasure
    lastUpdateLabel.doMeasure
    
    lastUpdateLabel.doLayoutWith(125, -1)
    lastUpdateLabel.offset(client.w - padding.right - lastUpdateLabel.client.w, y + filterbar.client.h - lastUpdateLabel.client.h)
    pageSelector.doLayoutWith(-1, filterbar.client.h)
    pageSelector.offset(client.w - padding.right - lastUpdateLabel.client.w - 24 - pageSelector.client.w, y)
    if (isAutoUpdate(filterbar.getParam)) {
      filterbar.doLayoutWith(client.w - (padding.left_right + lastUpdateLabel.client.w + 24), -1)
    } else {
        filterbar.doLayoutWith(client.w - (padding.left_right + pageSelector.client.w + 24 + lastUpdateLabel.client.w + 24), -1)
    }
    filterbar.offset(x, y)
    y += filterbar.client.h + 12
    h -= filterbar.client.h + 12
    
    split.doMeasure
    split.doLayoutWith(w, h)
    split.offset(x, y)
    
    // Done after the split layout so the table already has its final height when scrolling.
    if (needAdjustScrool) {
      newsTable.selection.headOpt.foreach(newsTable.adjustScroll(_))
      needAdjustScrool = false
    }
  }

  

  import scala.collection.mutable.Stack
  import ui.ListenerHandler
  /**
   * Holds the newsDB listeners added by startNewsForPush; removeHandler pops and removes them all.
   * It runs on pause, on dispose and before each new subscription, so listeners do not pile up.
   */
  private val handlerStack = Stack.empty[ListenerHandler]
  private def removeHandler {
    while(!handlerStack.isEmpty) handlerStack.pop.remove
  }
  override def onPause() {
    removeHandler
  }
  
  override def onInit() {
    onParamApplied(Content.PA_INIT)
  }

  /**
   * Live mode subscribes again, since onPause removed the listeners. Paged mode fetches only if
   * the model has never received data, so an existing page is kept.
   */
  override def onResume() {
    if (isAutoUpdate(filterbar.getParam)) {
      startNewsForPush
      filterbar.updateButton.isVisible = false
      pageSelector.isVisible = false
    } else {
      if (newsModel.hasNotSetYet) updateNews
      filterbar.updateButton.isVisible = true
      pageSelector.isVisible = true
    }
  }

  /**
   * A stored filter whose newssrc is a single string is rewritten into the map of vendor id to
   * Boolean. "ALL" checks every vendor; any other id checks only the vendor with that id, so an id
   * that matches no vendor leaves all of them unchecked.
   */
  override def onParamApplied(paStatus:Int) {
    
    ((param.get("filter"): @unchecked) match {
      
      case Some(filter) =>
        val oldFilter = filter.asInstanceOf[Map[String, Any]]
        (oldFilter.get("newssrc"): @unchecked) match {
        case Some(srcId:String) =>
          var newFilter = Map[String, Any]()
          newFilter += "newsdate" -> oldFilter.getOrElse("newsdate", "LATEST")
          val newssrc = if (srcId=="ALL") {
            vendorList.map(_.id -> true)
          } else {
            vendorList.map(src=> src.id -> (src.id==srcId))
          }
          newFilter += "newssrc" -> newssrc.toMap
	        
          param += "filter" -> newFilter
        case _ =>
      }
      case _ =>
      
    })
    
    // Its result decides below whether a template application needs a new fetch.
    val isFilterChanged = filterbar.setParamWithoutEvent(param.getOrElse("filter", Map.empty))
    // A missing ratio or one that is not a Double gives an even 0.5 split.
    split.ratio =  param.get("split") match {
      case Some(ratio:Double) => ratio
      case _ => 0.5
    }
      
        
    newsTable.tableFont.setSizeType(param.getOrElse("tablefontsizetype", TableFont.MEDIUM))
    newsTable.model.setSaveParam(param.get("table"))
    newsTable.onStructureChanged
    
    // Only a template that changed the filter triggers a fetch here; other statuses leave loading
    // to the other callbacks.
    if (paStatus == Content.PA_TEMPLATE && isFilterChanged) {
      if (isAutoUpdate(filterbar.getParam)) {
        startNewsForPush
        filterbar.updateButton.isVisible = false
        pageSelector.isVisible = false
      } else {
        updateNews
        filterbar.updateButton.isVisible = true
        pageSelector.isVisible = true
      }
    }
    newsDetail.revalidate
  }

  /**
   * Writes the keys that onParamApplied reads back.
   */
  override def onSaveParam {
    param("filter") = filterbar.getParam
    param("table") = newsTable.model.getSaveParam
    param("tablefontsizetype") = newsTable.tableFont.getSizeType
    param("split") = split.ratio
  }
  override def onDispose {
    removeHandler
  }

  override def getSettingScreen:SettingScreen = {
    val s = Content.createBaseSetting
    s.addRow("tablefontsizetype", "一覧のフォントサイズ", RowValue.radio(Seq(TableFont.SMALL->"小", TableFont.MEDIUM->"中", TableFont.LARGE->"大")))
    s.addRow("detailfontsizetype", "詳細のフォントサイズ", RowValue.radio(Seq(TableFont.SMALL->"小", TableFont.MEDIUM->"中", TableFont.LARGE->"大")))

    if (!Config.isDEMO)
      s.footer.addItemSC2('sendCapture, "キャプチャ送信")
    s.footer.addItemSC2('template, "テンプレートの適用・保存・管理")
    s.footer.onClick{ e=>
      e.target.id match {
        case id if id == null =>
        case _ =>
      }
    }
    s
  }

  /**
   * Paged fetch, run only while the content is Active and no load is in flight. For "LATEST" both
   * date bounds are None; a past date gives a range ending one second before the same time on the
   * next day, so a start of 00:00:00 ends at 23:59:59 that day.
   */
  private def updateNews = {
    if (status == Content.Status.Active && !nowLoading) {
      nowLoading = true
      val progress = Some(tool.toast(Toast.forProgress("ニュース一覧取得中")))

      val params = filterbar.getParam
      
      val dateFrom = FilterDate.get(params.getOrElse("newsdate", "LATEST")).flatMap {
        case FilterDate.Latest => None
        case FilterDate.Past(date) => Some(RDateTime(date.toCalendar()))
      }
      val dateTo = dateFrom.map{ datetime=>
        val cal = datetime.toCalendar()
        cal.add(Calendar.DATE, 1)
        cal.add(Calendar.SECOND, -1)
        RDateTime(cal)
      }
      val newsSrcIds = params.getOrElse("newssrc", Map.empty).asInstanceOf[Map[String, Boolean]]
      // Checked vendor ids are converted to their codes as strings for the request.
      val vendorIds = newsSrcIds.filter(_._2).map(a=> RNewsVendor.getById(a._1).code.toString).toSeq

      tool.raptor.newsDB.requestHeadLines(dateFrom, dateTo, vendorIds, pageSelector.selected.map(_.pageNum).getOrElse(1),
        {result=>
          newsModel.setData(result.headLineDtos)
          newsModel.fireDataChange
          // The page list is rebuilt from the server's total count and page size, and the
          // selection from its page index and row range.
          pageSelector.items = Page.by(result.pagingResultDto.totalCount.asInt(), result.pagingResultDto.pageRowSize.asInt())
          pageSelector.selected = Some(new Page(result.pagingResultDto.pageIndex.asInt(), result.pagingResultDto.currentRowFrom.asInt(), result.pagingResultDto.currentRowTo.asInt()))
          lastUpdateTime = Some(tool.raptor.nowOnServerTime)
          progress.foreach(_.close)
          revalidate
          nowLoading = false
        },{ e=>
          progress.foreach(_.close)
          tool.toast(Toast.forError(s"ニュースの一覧の更新に失敗しました。\n${tool.getErrorMessage(e)}"))
          nowLoading = false
        })
    }
  }
  
  /**
   * Live mode: it drops the old listeners and loads page 1 with no date bounds. It then merges the
   * newsDB headline data for the checked vendors, at most 100 rows, and subscribes to onInit,
   * onInsert and onRemove. Each handler checks isAutoUpdate when it fires, so a switch to paged
   * mode stops the updates.
   */
  private def startNewsForPush: Unit = {
    if (status == Content.Status.Active && !nowLoading) {
      nowLoading = true
      
      val newsSrcIds = filterbar.getParam.getOrElse("newssrc", Map.empty).asInstanceOf[Map[String, Boolean]]
      val vendorIds = newsSrcIds.filter(_._2).map(a=> RNewsVendor.getById(a._1).code).toSeq

      removeHandler
      val progress = Some(tool.toast(Toast.forProgress("ニュース一覧取得中")))
      
      def updateNewsForPush = {
        // Here vendorIds holds the codes themselves, compared with each headline's vendor code.
        val data = tool.raptor.newsDB.headlineDataForUI.filter(a=> vendorIds.contains(a.vendor.code)).take(100)
        newsModel.mergeData(data.toSeq)
        newsModel.fireDataChange
        lastUpdateTime = Some(tool.raptor.nowOnServerTime)
        revalidate
      }

      tool.raptor.newsDB.requestHeadLines(None, None, vendorIds.map(_.toString), 1,
        {result=>
          newsModel.setData(result.headLineDtos)
          updateNewsForPush
          
          handlerStack.push(tool.raptor.newsDB.on('onInit){e=>
            Log.dev("NewsList", "onInit")
            if (isAutoUpdate(filterbar.getParam)) updateNewsForPush
          })
          
          handlerStack.push(tool.raptor.newsDB.on('onInsert){e=>
            Log.dev("NewsList", "onInsert")
            if (isAutoUpdate(filterbar.getParam)) updateNewsForPush
          })
          
          handlerStack.push(tool.raptor.newsDB.on('onRemove){e=>
            Log.dev("NewsList", "onRemove")
            if (isAutoUpdate(filterbar.getParam)) {
              e.detail match {
                case dto:HeadLineDto =>
                  newsModel.removeData(dto)
                  newsModel.fireDataChange
                  lastUpdateTime = Some(tool.raptor.nowOnServerTime)
                  revalidate
                case _ =>
              }
            }
          })

          progress.foreach(_.close)
          nowLoading = false
        },{ e=>
          
          // After a failure, the next newsDB event of any of these kinds restarts the whole
          // subscription; startNewsForPush first removes these retry listeners.
          handlerStack.push(tool.raptor.newsDB.on('onInit){e=>
            Log.dev("NewsList", "onInit(E)")
            if (isAutoUpdate(filterbar.getParam)) startNewsForPush
          })
          
          handlerStack.push(tool.raptor.newsDB.on('onInsert){e=>
            Log.dev("NewsList", "onInsert(E)")
            if (isAutoUpdate(filterbar.getParam)) startNewsForPush
          })
          
          handlerStack.push(tool.raptor.newsDB.on('onRemove){e=>
            Log.dev("NewsList", "onRemove(E)")
            if (isAutoUpdate(filterbar.getParam)) startNewsForPush
          })
          
          progress.foreach(_.close)
          tool.toast(Toast.forError(s"ニュースの一覧の更新に失敗しました。\n${tool.getErrorMessage(e)}"))
          nowLoading = false
        })
    }
  }
  
  /**
   * A missing newsdate defaults to "LATEST" and gives true; an unparsable date gives None and so
   * false.
   */
  private def isAutoUpdate(params:Map[String, Any]):Boolean = 
    FilterDate.get(params.getOrElse("newsdate", "LATEST")).contains(FilterDate.Latest)
    
  /**
   * With a detail available, a placeholder is shown while the text loads; on failure the
   * placeholder stays and an error toast appears.
   */
  private def showNewsDetail(headline:HeadLineDto) {
    if (headline.detailExists) {
        newsDetail.setText("詳細取得中")
        newsDetail.isVisible = true
        revalidate
      
        tool.raptor.newsDB.detailOf(headline, { newsDetailDto=>
          newsDetail.setText(newsDetailDto.newsContent)
          revalidate
        }, { e=>
          tool.toast(Toast.forError(s"ニュースの詳細内容の取得に失敗しました。\n${tool.getErrorMessage(e)}"))
        })
    } else {
        newsDetail.setText("ニュースの詳細内容が存在しません。")
        newsDetail.isVisible = true
        revalidate
    }
  }
  
  private def hideNewsDetail() {
    newsDetail.isVisible = false
    revalidate
  }
}

object NewsList {

  abstract sealed class FilterDate(val text:String)
  object FilterDate {
    case object Latest extends FilterDate("最新100件(自動更新)")
    case class Past(date:RDate) extends FilterDate("過去 %04d/%02d/%02d".format(date.year, date.month, date.day))
    val datePattern = """^(\d{4})/(\d{2})/(\d{2})$""".r
    /**
     * "LATEST" maps to Latest, and a string of exactly four digits, slash, two digits, slash, two
     * digits maps to Past; the regex does not range-check month or day. Any other string or
     * non-string value gives None.
     */
    def get(source:Any):Option[FilterDate] = source match {
      case "LATEST" => Some(Latest)
      case s:String => s match {
        case datePattern(y, m, d) => Some(Past(new RDate(y.toInt, m.toInt, d.toInt)))
        case _ => None
      }
      case _ => None
    }
  }
  
  class NewsListModel extends ui.TableModelNullSort {
    /**
     * True until the first setData; mergeData and removeData leave it unchanged.
     */
    var hasNotSetYet = true
    
    override def onSortChanged {
    }

    private var news = Seq.empty[NewsRowData]
    override def iterator = news.iterator
    override def count = news.size
    /**
     * Row ids are the HeadLineDto itself, so the lookup compares the dto directly.
     */
    override def getByID(id:Any) = news.find(_.headLineDto == id)

    def setData(data:Seq[HeadLineDto]) {
      // Keeps at most the first 100 headlines received.
      news = data.take(100).map(x=> new NewsRowData(x))
      hasNotSetYet = false
    }
    
    def mergeData(data:Seq[HeadLineDto]) {
      val idSet = data.map(_.id).toSet
      // Incoming rows replace existing rows with the same id; all other existing rows are kept,
      // then the result is sorted with NewsDB.comparater and cut to 100. For example, existing ids
      // {1,2} merged with incoming {2,3} gives the new 2, the new 3 and the old 1, in comparater
      // order.
      news = (data.map(x=> new NewsRowData(x)) ++ news.filter(a=> !idSet(a.headLineDto.id))).sortWith{(a,b)=> NewsDB.comparater(a.headLineDto, b.headLineDto)}.take(100)
    }
    
    def removeData(data:HeadLineDto) {
      news = news.filter(_.headLineDto.id != data.id)
    }

    val allColumns = Seq(
        new Column('date, Attr('title -> "日付", 'width -> 160, 'halign -> Style.LEFT)),
        new Column('vendor, Attr('title -> "配信元", 'width -> 100, 'halign -> Style.LEFT)),
        new Column('headline, Attr('title -> "件名", 'width -> 500, 'halign -> Style.LEFT))
        )
        
  }
  class NewsRowData(val headLineDto:HeadLineDto) extends RowData {
    def id = headLineDto
    /**
     * Returns the announce time as hour, minute and second only; a column other than the three
     * listed throws a MatchError.
     */
    def apply(columnID:Symbol):Any = {
      columnID.name match {
        case "date" => headLineDto.announceDate.toStringOfHourMinSec
        case "vendor" => headLineDto.vendor.text
        case "headline" => headLineDto.headLine
      }
    }
  }

  class NewsRowRender(table:Table) extends SimpleRowRender(table) {
    /**
     * The date column uses the full date-time format from fmtForUI; rows that are not NewsRowData
     * render every column empty.
     */
    override def getValue(row:RowData):Symbol => Any = {
      row match {
        case newsRow:NewsRowData => columnID =>
          columnID.name match {
            case "date" => table.tool.raptor.fmtForUI.YMDHMS(newsRow.headLineDto.announceDate)
            case "vendor" => newsRow.headLineDto.vendor.text
            case "headline" => newsRow.headLineDto.headLine
          }
        case _ => columnID => ""
      }
    }
  }
  
  /**
   * getParam is by name and read on every call, so a changed detailfontsizetype takes effect
   * without a new fonter. LARGE, MEDIUM and SMALL give N15, N13 and N11 fonts with half-width
   * widths 8, 7 and 6, and any other value gives the medium pair.
   */
  class NewsDetailFonter(tool:UITool, getParam: =>scala.collection.mutable.HashMap[String, Any]) extends Fonter {
    def font:FontInfo = getParam.getOrElse("detailfontsizetype", TableFont.MEDIUM).asInstanceOf[String] match{
      case TableFont.LARGE => Fonts('N15)
      case TableFont.MEDIUM => Fonts('N13)
      case TableFont.SMALL => Fonts('N11)
      case _ => Fonts('N13)
    }
    def fm:FontMetrics = tool.getFontMetrics(font)
    def hankakuW:Int = getParam.getOrElse("detailfontsizetype", TableFont.MEDIUM).asInstanceOf[String] match{
      case TableFont.LARGE => 8
      case TableFont.MEDIUM => 7
      case TableFont.SMALL => 6
      case _ => 7
    }
  }
  
  /**
   * Fixed to the medium font and width of 7, ignoring params, so the empty map passed to the
   * parent is never read.
   */
  class NewsDetailFonterForTicker(tool:UITool) extends NewsDetailFonter(tool, scala.collection.mutable.HashMap.empty){
    override def font:FontInfo = Fonts('N13)
    override def fm:FontMetrics = tool.getFontMetrics(font)
    override def hankakuW:Int = 7
  }
  
}
