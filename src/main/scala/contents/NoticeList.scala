/*
 * Shows a list of notice headlines in a table and, when a row is picked, loads that notice's HTML
 * detail into a hidden scroll pane below it. Rows come from tool.noticeDB: onInit asks for the
 * current headlines and subscribes to update events, and both paths replace the table contents
 * through updateNotices. A progress toast covers the wait when no headlines are ready yet. The
 * companion object supplies the row wrapper, the table model and the per-row renderer.
 */
package contents

import scala.collection.mutable

import ui._
import desktop._

class NoticeList(paramJson:String) extends NoSettinger with StyleCompo{
  import NoticeList._

  changeTitle("お知らせ")
  override def kind = "notice"
  setParamAsJson(paramJson)

  private var updateListener:Option[ListenerHandler] = None

  private var needAdjustScrool = false
  override def onPause(){ }
  override def onInit(){
    onParamApplied(Content.PA_INIT)
    // Some means headlines are ready now; None shows a progress toast, closing any earlier one,
    // and the onUpdate listener below closes it when data arrives.
    tool.noticeDB.allHeadLines{
      case Some(headlines) => updateNotices(headlines)
      case None =>
        toastHandle.foreach(_.close())
        toastHandle = Some(tool.toast(Toast.forProgress("お知らせ一覧取得中")))
    }
    updateListener = Some(
      tool.noticeDB.onUpdate{
        e =>
          toastHandle.foreach(_.close())
          toastHandle = None
          updateNotices(e.detail.asInstanceOf[Seq[NoticeHeadLine]])
      }
    )
  }
  /**
   * Only requests a refresh; the listener registered in onInit is what applies update events to
   * the table.
   */
  override def onResume(){
    tool.noticeDB.updateNoticesForUI()
  }
  /**
   * Restores the saved table state from param("table"); onInit calls it with PA_INIT before any
   * data loads.
   */
  override def onParamApplied(paStatus:Int){
    noticeTable.model.setSaveParam(param.get("table"))
    noticeTable.model.onSortChanged()
    noticeTable.onStructureChanged()
  }
  override def onSaveParam(){
    param("table") = noticeTable.model.getSaveParam
  }
  override def onDispose(){
    updateListener.foreach{ _.remove() }
    toastHandle.foreach{ _.close() }
  }

  private var toastHandle:Option[Toast] = None
  /**
   * Replaces every row rather than merging, so rows whose headline is no longer in the new
   * sequence disappear.
   */
  def updateNotices(headlines:Seq[NoticeHeadLine]){
    noticeTable.emptyText = "お知らせはありません"
    noticeModel.notices.clear()
    noticeModel.notices ++= headlines.map(new NoticeRowData(_))
    noticeModel.fireDataChange()
  }



  def showNoticeDetail(notice:NoticeHeadLine){
    noticeDetailView.setHtmlText("詳細取得中")
    noticeDetail.isVisible = true
    revalidate()
    tool.noticeDB.detailOf(
      notice,
      result => {
        noticeDetailView.setHtmlText(result)
        revalidate()
      },
      err => tool.toast(Toast.forError(s"""お知らせの詳細内容の取得に失敗しました。\n ${tool.getErrorMessage(err)}"""))
    )
  }

  def hideNoticeDetail(){
    noticeDetail.isVisible = false
    revalidate()
  }

  styleId = 'contents
  padding(18,18,18,18)
  val noticeModel = new NoticeListModel()
  val noticeTable = new Table()
  noticeTable.model = noticeModel
  noticeTable.rowRenderFactory = new NoticeRowRenderFactory(noticeTable)
  Table.prepareSingleSelection(noticeTable)
  private var lastSelected:Option[Any] = None
  noticeTable onSelect {
    e =>
      val selected = noticeTable.selection.headOpt
      selected match{
        case None => hideNoticeDetail()
        // Re-selecting the current row does nothing, so its detail is not fetched again.
        case s if s == lastSelected =>
        case Some(sel) =>
          showNoticeDetail(sel.asInstanceOf[NoticeHeadLine])
          // Consumed by the next onLayout pass, which scrolls the table so the selected row stays
          // visible after the detail pane appears.
          needAdjustScrool = true
      }
      lastSelected = selected
  }

  val noticeDetailView = new HtmlView{
    styleId = 'list_detail
    padding(12,12,12,12)
  }
  val noticeDetail = new Scroller(noticeDetailView) {
    isVisible = false
  }

  val split = Split.vertical2(noticeTable,noticeDetail)
  append(split)

  val footer = new DialogButtonBar()
  append(footer)
  footer.addItemC2('ok, "OK")
  footer.onClick{ e => if(e.target.id == 'ok) tool.closeContent(this) }

  // Lays out the footer first at its natural height, then gives the split the rest of the height
  // and places the footer under it.
  onLayout = {
    ()=>
      val x   = padding.left
      val y   = padding.top
      val w   = client.w - padding.left_right
      val h   = client.h - padding.top_bottom

      footer.doMeasure()
      footer.doLayoutWith(w,-1)

      split.doMeasure()
      split.doLayoutWith(w, h - footer.client.h)

      split.offset(x,y)
      footer.offset(x,y + split.client.h)

      if(needAdjustScrool){
        noticeTable.selection.headOpt.foreach( id => noticeTable.adjustScroll(id) )
        needAdjustScrool = false
      }
  }
}

object NoticeList{
  class NoticeRowData(val notice:NoticeHeadLine) extends RowData{
    /**
     * The headline itself is the row id, so getByID and the table selection compare headlines.
     */
    def id: Any = notice
    def apply(columnID: Symbol): Any =
      columnID.name match{
        case "date" =>  notice.date.toStringOfHourMinSec
        case "from" =>  notice.from
        case "title" => notice.title
      }
  }

  class NoticeListModel() extends ui.TableModelNullSort{
    val notices = mutable.ListBuffer.empty[NoticeRowData]

    val allColumns:Seq[Column] = Seq(
      new Column('date , Attr('title -> "日付", 'width -> 120, 'halign -> Style.LEFT)),
      new Column('from, Attr('title-> "宛先",  'width-> 100, 'halign -> Style.LEFT)),
      new Column('title, Attr('title -> "件名", 'width -> 500, 'halign -> Style.LEFT))
    )
    def count: Int = notices.size
    def getByID(id:Any):Option[RowData] = notices.find(_.notice == id)
    def onSortChanged(){}
    def iterator: Iterator[RowData] = notices.iterator

  }

  class NoticeRowRender(table:Table) extends SimpleRowRender(table){
    override def getValue(row:RowData):Symbol=>Any = {
      row match {
        case data:NoticeRowData =>
          columnID =>
            columnID.name match {
              case "date"  =>  table.tool.raptor.fmtForUI.YMD(data.notice.date)
              case "from" =>  data.notice.from
              case "title" => data.notice.title
            }
        // Rows of any other type render as empty text in every column.
        case _ => _ => ""
      }
    }
  }

  class NoticeRowRenderFactory(table:Table) extends RowRenderFactory{
    /**
     * One renderer is shared by all rows; getRowRender repoints it at each row before returning
     * it, and onChangeStyle replaces it.
     */
    var render = new NoticeRowRender(table)
    def getRowRender(row:RowData):RowRender = {
      render.data = row
      render
    }
    override def onChangeStyle(){
      render = new NoticeRowRender(table)
    }
  }

}
