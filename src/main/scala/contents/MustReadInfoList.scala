/*
 * Supplies the table side of the notices dialog: the deadline test, the conversion of headlines
 * into sorted rows, a row type holding the user's confirmation flag, the model that stores the
 * rows and the renderer that draws them. Each row is keyed by its headline object, so selection
 * ids and getByID lookups both use MustReadInfoHeadLine. The renderer puts a warning icon beside
 * deadlines that fall before the given time, using the same isOverLimitDate test as the dialog's
 * close check.
 */
package contents

import app._
import raptor.{RDate, MustReadInfoHeadLine}
import ui._

import scala.collection.mutable

/**
 * convertRowData orders rows by informationId as strings, so "10" comes before "9", and every new
 * row starts unconfirmed.
 */
object MustReadInfoList {

  /**
   * 情報が期限超えかチェック
   *
   * @param limitDate 確認期限のRDate
   * @return true:期限超え false:期限内
   */
  def isOverLimitDate(limitDate: RDate, now: RDate): Boolean = {
    // The test is strictly earlier: a deadline equal to now is not over.
    limitDate.compare(now) < 0
  }

  /**
   * 重要なお知らせリストのデータを変換する
   *
   * @param headlines 重要なお知らせ見出しデータ
   * @return スタイルに適用したテーブル表示用のデータ
   */
  def convertRowData(headlines: Seq[MustReadInfoHeadLine]): Seq[MustReadInfoRowData] = {
    (headlines.map(headLine => new MustReadInfoRowData(headLine))).sortBy(data => (data.data.informationId))
  }

  /**
   * 重要なお知らせリストの1行を表すデータ
   */
  class MustReadInfoRowData(val data : MustReadInfoHeadLine) extends RowData {

    /**
     * The headline itself is the row id, and both getByID and the table selection compare against
     * it.
     */
    override def id: AnyRef = data

    /**
     * Only these four column ids are handled; any other id throws a MatchError.
     */
    override def apply(columnID: Symbol): Any = columnID match {
      case 'isConf    => isConf
      case 'date      => data.displayStartDateTime.toStringOfHourMinSec()
      case 'limitDate => data.confirmationDeadline.toStringYMD()
      case 'title     => data.headLine
    }
    /**
     * Starts false and is changed only through the dialog's checkbox; it decides which rows are
     * posted on close.
     */
    var isConf: Boolean = false
  }

  /**
   * 重要なお知らせリストのモデル
   */
  class MustReadInfoListModel extends ui.TableModelNullSort {

    val infoList = mutable.ListBuffer.empty[MustReadInfoRowData]

    /**
     * isConf is not among the shown columns, and the three widths add up to 740.
     */
    override val allColumns = Seq(
      new Column('date,     Attr('title -> "日付",     'width -> 120, 'halign -> Style.LEFT)),
      new Column('limitDate,Attr('title -> "確認期限", 'width -> 130, 'halign -> Style.LEFT)),
      new Column('title,    Attr('title -> "件名",     'width -> 490, 'halign -> Style.LEFT))
    )
    override def count: Int = infoList.size
    /**
     * Matches by headline equality, the same value that MustReadInfoRowData.id returns.
     */
    override def getByID(id: Any): Option[RowData] = infoList.find(row => row.data == id)
    /**
     * Sort requests are ignored, so rows keep the order given to setRowData.
     */
    override def onSortChanged(): Unit = ()

    def iterator = infoList.iterator
  }

  /**
   * 一覧行描画クラス
   *
   * @param table 重要なお知らせ情報一覧テーブル
   */
  class MustReadInfoRowRender(table: Table, now: RDate) extends SimpleRowRender(table) {

    // 確認期限を過ぎたお知らせに付けるアイコン
    val icon = Images('exclamationmark_circle_fill)

    /**
     * Unlike apply, 'limitDate yields the RDate itself so that paintCell can test and format it;
     * any other row type renders as empty strings.
     */
    override def getValue(row: RowData): Symbol => Any = row match {
      case rowData: MustReadInfoRowData => {
        case 'date => table.tool.raptor.fmtForUI.YMD(rowData.data.displayStartDateTime)
        case 'limitDate => rowData.data.confirmationDeadline
        case 'title => rowData.data.headLine
        case 'isConf => rowData.isConf
      }; case _ => {_ => ""}
    }

    /**
     * セル要素を描画する
     *
     * @param col  対象列のカラム
     * @param data `getValue`で取得したセルの値
     * @param g  描画オブジェクト
     * @param y  描画するY座標
     * @param h  描画する縦幅
     */
    override def paintCell(col: Column, data: Any, g: UI.Graph, y: Int, h: Int): Unit = {
      import Style._
      (col.id, data) match {
        case ('limitDate, date : RDate) => {
          // 確認期限を過ぎていたら「！」ロゴ付きの日付を描画する
          if (MustReadInfoList.isOverLimitDate(date, now)) {
            val strWidth = tool.stringWidth(table.tableFont.regularFont(), table.tool.raptor.fmtForUI.YMD(date))
            val gap = 4
            // アイコンの縦幅
            val icon_h = 24
            val icon_w = 24
            // The icon is drawn only if it fits after the text. In the 130-wide column, for
            // example, strWidth plus sideMargin must be at most 116.
            if (col.width >= strWidth + SimpleRowRender.sideMargin + gap + 10) {
              g.draw(icon(0), col.x + SimpleRowRender.sideMargin + gap + strWidth, y + (h - icon_h)/2, icon_w, icon_h, LEFT, CENTER)
            }
          }
          // The formatted date is drawn in every case, with or without the icon.
          super.paintCell(col, table.tool.raptor.fmtForUI.YMD(date), g, y, h)
        }; case _ => super.paintCell(col, data, g, y, h)
      }
    }
  }

  /**
   * 重要なお知らせリスト用 RowRenderFactory の実装です。
   */
  class MustReadInfoRowRenderFactory(table: Table, now: RDate) extends RowRenderFactory {

    /**
     * All rows share one renderer, and getRowRender points its data at the requested row, so each
     * returned render holds only until the next call.
     */
    var render = new MustReadInfoRowRender(table, now)

    def getRowRender(row: RowData): RowRender = {
      render.data = row
      render
    }

    override def onChangeStyle(): Unit = {
      // A fresh renderer replaces the shared one whenever the style changes.
      render = new MustReadInfoRowRender(table, now)
    }
  }
}
