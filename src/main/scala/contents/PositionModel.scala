/*
 * Backs a position table: it keeps a flat, sorted list of rows (currency-pair headers, buy/sell
 * summary rows, position rows and close-order rows) built from a Raptor's position and order
 * databases. setSource must run first: it drops the old listeners, rebuilds the rows once the
 * position DB is ready, and registers listeners that patch rows on position, order and kaikei
 * events. After each patch, every listener except the kaikei one re-sorts through buildTreeSet and
 * fires a data change. The toggle methods change shared sets (collapsed pairs, collapsed
 * pair-sides, summary pairs, opened positions) and then call setSource again to rebuild
 * everything. updateSumValue fills the per-pair and per-side summary values separately from the
 * rows.
 */
package contents
import raptor._
import raptor.RSide.{BUY, SELL}
import ui._
import raptor.Position
import scala.collection.mutable.{ListBuffer, HashSet, TreeSet, Stack ⇒ MStack, HashMap ⇒ MMap}

class PositionModel extends TableModel with PositionList.PositionFilterModel {
  /**
   * Starting sort is by 'date with Table.SortDescend; buildTreeSet reads both fields on every
   * resort.
   */
  protected var sortColumnId: Symbol = 'date
  protected var sortDir: Int = Table.SortDescend
  /**
   * Only row store; count, iterator and getByID all read from it, so the table sees it in its last
   * resorted order.
   */
  val tree = new DataList

  /**
   * Wraps a ListBuffer of rows; the row kinds are told apart by type when filtering, and ids are
   * matched by ==.
   */
  class DataList {
    private var _tree = ListBuffer.empty[ComRow]
    def cpRows = _tree.iterator.collect{case c:CPRow ⇒ c}
    def kessaiRows = _tree.iterator.collect{case c:KessaiLotRow ⇒ c}
    def clOrderRows = _tree.iterator.collect{case c:CLOrderRow ⇒ c}
    def getByID(id: Any) = _tree.find(_.id == id)
    def size = _tree.size
    def iterator = _tree.iterator
    def clear() = _tree.clear()
    def ++=(a: TraversableOnce[ComRow]) = _tree ++= a
    def +=(a: ComRow) = _tree += a
    def -=(a: ComRow) = _tree -= a
    def --=(a: TraversableOnce[ComRow]) = _tree --= a
    /**
     * True when any KessaiLotRow for the pair has a source position on the given side; with no
     * rows it is false.
     */
    def exists(cp: CP, side: RSide) = kessaiRows
      .filter(_.cp == cp)
      .find(_.src.side == side)
      .isDefined
    def existsByCPRow(cp: CP) = cpRows find {_.cp == cp} isDefined
    /**
     * Ids with no matching row are skipped by the flatMap, so unknown ids are harmless.
     */
    def removeByPositionIds(ids: Seq[String]) = {
      tree --= ids.flatMap(id ⇒ getByID(id))
    }
    /**
     * Rows are pushed through a TreeSet whose ordering returns 0 for equal ids, so rows that share
     * an id collapse into one here; the buffer is then replaced in sorted order.
     */
    def resort() = {
      val t = buildTreeSet(sortColumnId, sortDir)
      _tree.foreach{t add _}
      _tree = ListBuffer.empty[ComRow] ++ t.toSeq
    }

    /**
     * Chains comparators: compare returns the first non-zero result, or 0 when all tie or none
     * were added.
     */
    class SameMultiSorter[T <: RowData] extends Ordering[T] {
      private val list = ListBuffer.empty[(T, T) ⇒ Int]
      def add(f: (T, T) ⇒ Int) = list += f
      def add(f: (T, T) ⇒ Int, revert: Boolean): Unit = if(revert) addR(f) else add(f)
      def addR(f: (T, T) ⇒ Int) = list += {(a, b) ⇒ f(a, b) * -1}
      def compare(a: T, b: T): Int = {
        // Equal ids count as equal before any comparator runs, which is what lets the TreeSet drop
        // same-id rows.
        if(a.id == b.id) return 0
        list.iterator.map(comp ⇒ comp(a, b)).find(_ != 0).getOrElse(0)
      }
    }

    /**
     * Builds the position-level comparator: the chosen column first (reversed flag is dir ==
     * Table.SortDescend), then tie-breaks on exec time, position id and close order id.
     */
    private def buildTreeSet(column: Symbol, dir: Int): TreeSet[ComRow] = {
      val sort = new MultiSorter[PosRow]
      sort.add(column match {
        case Symbol("posno") ⇒ (a, b) ⇒ a.src.positionId compareTo b.src.positionId
        case Symbol("ylot") ⇒ (a, b) ⇒ a.src.positionQty compareTo b.src.positionQty
        case Symbol("zlot") ⇒(a, b) ⇒ a.src.exitPossibleQty compareTo b.src.exitPossibleQty
        case Symbol("price") ⇒ (a, b) ⇒ a.src.execPrice compareTo b.src.execPrice
        case Symbol("date") ⇒ (a, b) ⇒ a.src.execDateTime compareTo b.src.execDateTime
        case Symbol("pip") ⇒ (a, b) ⇒ getSimplePip(a.src) compareTo getSimplePip(b.src)
        case Symbol("swap") ⇒ (a, b) ⇒ a.src.openSwapProfitLoss compareTo b.src.openSwapProfitLoss
        // Unknown columns compare everything as equal, leaving the order to the tie-breaks below.
        case _ ⇒ (a, b) ⇒ 0
      }, dir == Table.SortDescend)
      sort.addR{(a, b) ⇒ a.src.execDateTime compareTo b.src.execDateTime}
      sort.addR{(a, b) ⇒ a.src.positionId compareTo b.src.positionId}
      // Raw rule: an empty closeOrderId ranks above a non-empty one and two non-empty ids compare
      // as strings; it is registered with addR.
      sort.addR{(a, b) ⇒ (a.closeOrderId, b.closeOrderId) match {
        case ("", "") ⇒ 0
        case ("", _) ⇒ 1
        case (_, "") ⇒ -1
        case (a, b) ⇒ a compareTo b
      }}
      // The row-level ordering: rows are grouped by pair first, then by a pair-specific rule, and
      // only rows whose midashi is 2 reach the position comparator, via a cast to PosRow.
      TreeSet.empty[ComRow](
        new Ordering[ComRow] {
          def compare(a: ComRow, b: ComRow): Int = {
            if(a.id == b.id) {
              return 0
            }
            if(summaryCP.contains(a.cp.code)) { // サマリーが必要な銘柄
              // Within one pair the chain puts the CPRow first, then groups by side code (the
              // CPRow counts as BUY), then ranks CPRow 0, BSSumRow 1, PosRow 2 and anything else
              // 3; for example, a BUY BSSumRow sorts before the BUY positions and ahead of all
              // SELL rows.
              val sortForSummary = new SameMultiSorter[ComRow]
              val c = {x: ComRow ⇒ x match {
                case _:CPRow ⇒ 0
                case _ ⇒ 1
              }}
              sortForSummary.add((a, b) ⇒ c(a) compareTo c(b), false)
              val d = {x: ComRow ⇒ x match {
                case s:BSSumRow ⇒s.side
                case p:PosRow ⇒ p.src.side
                case _ ⇒ BUY // CPRow
              }}
              sortForSummary.add((a, b) ⇒ d(a).code compareTo d(b).code, false)
              val e = {x: ComRow ⇒ x match {
                case _:CPRow ⇒ 0
                case _:BSSumRow ⇒ 1
                case _:PosRow ⇒ 2
                case _ ⇒ 3
              }}
              sortForSummary.add((a, b) ⇒ e(a) compareTo e(b), false)

              a.cp compare b.cp match {
                case 0 ⇒ 
                  sortForSummary.compare(a, b) match {
                    // Only when the summary chain ties and both rows have midashi 2 does the
                    // position comparator decide, so position order inside one side follows the
                    // chosen column.
                    case 0 if a.midashi == b.midashi && a.midashi ==  2 ⇒ // as for PosRow
                      sort.compare(a.asInstanceOf[PosRow], b.asInstanceOf[PosRow])
                    case c ⇒ c
                  }
                case c ⇒ c
              }
            }
            else { // サマリーが不要な銘柄
              val sortForBS = new MultiSorter[BSSumRow]
              sortForBS.add((a, b) ⇒ a.side.code compare b.side.code, false)
              
              // Without a summary, rows of one pair order by midashi alone, and a midashi-2 tie
              // falls through to the position comparator.
              a.cp compare b.cp match {
                case 0 ⇒ 
                  a.midashi compare b.midashi match {
                    case 0 if a.midashi == 2⇒ // as for PosRow
                      sort.compare(a.asInstanceOf[PosRow], b.asInstanceOf[PosRow])
                    case c ⇒ c
                  }
                case c ⇒ c
              }
            }
          }
        }
      )
    }
  }

  /**
   * buildTreeSet has comparators only for 'posno, 'ylot, 'zlot, 'price, 'date, 'pip and 'swap;
   * other ids sort as all-equal.
   */
  val allColumns = Seq(
    new NumberColumn('posno, Attr('title → "番号", 'width → 140)),
    new SideColumn('bs, Attr('title → "売買", 'width → 50)),
    new UnitColumn('ylot, Attr('title → "約定Lot数", 'unit → "Lot", 'width → 70, 'sortable → Column.Sortable)),
    new UnitColumn('zlot, Attr('title → "残Lot数", 'unit → "Lot", 'width → 70, 'sortable → Column.Sortable)),
    new UnitColumn('klot, Attr('title → "決済Lot数", 'unit → "Lot", 'width → 104, 'sortable → Column.NotSortable, 'clickable → true)),
    new Column('price, Attr('title → "約定価格", 'width → 90, 'sortable → Column.Sortable, 'halign → Style.RIGHT)),
    new Column('rate, Attr('title → "評価レート", 'width → 90, 'halign → Style.RIGHT)),
    new ProfitColumn('pip, Attr('title → "pip損益", 'width → 80, 'halign → Style.RIGHT, 'sortable -> Column.Sortable)),
    new ProfitColumn('posprofit, Attr('title → "ポジション損益", 'width → 80, 'halign → Style.RIGHT)),
    new ProfitColumn('swap, Attr('title → "未実現スワップ", 'width → 80, 'halign → Style.RIGHT, 'sortable -> Column.Sortable)),
    new ProfitColumn('profit, Attr('title → "評価損益", 'width → 80, 'halign → Style.RIGHT)),
    new Column('date, Attr('title → "約定日時", 'width → 160, 'halign → Style.LEFT, 'sortable → Column.Sortable)),

    new Column('b_zenclose, Attr('title → "通貨ペア別全決済", 'width → 120, 'halign → Style.CENTER)),
    new Column('b_cpsideclose, Attr('title → "売買別全決済", 'width → 100, 'halign → Style.CENTER)),
    new Column('b_plock, Attr('title → "ロック", 'width → 100, 'halign → Style.CENTER)),
    new Column('b_nariclose, Attr('title → "全成行決済", 'width → 100, 'halign → Style.CENTER)),
    new Column('b_doten, Attr('title→ "ドテン", 'width → 100, 'halign → Style.CENTER)),
    new Column('b_chg, Attr('title → "注文変更", 'width → 100, 'halign → Style.CENTER)),
    new Column('b_tori, Attr('title → "注文取消", 'width → 100, 'halign → Style.CENTER)),
    new Column('b_chgsend, Attr('title → "変更の送信", 'width → 100, 'halign → Style.CENTER)),
    new Column('b_cancel, Attr('title → "キャンセル", 'width → 100, 'halign → Style.CENTER)),
    new Column('b_summary, Attr('title → "集計", 'width → 100, 'halign → Style.CENTER))
  )

  /**
   * Pip difference against the current rate: a SELL at 110.30 with ask 110.10 gives 0.2, a BUY at
   * 110.00 with bid 110.25 gives 0.25, and no rate gives 0. Used only for the 'pip sort.
   */
  private def getSimplePip(p: Position) = _raptor.rateDB.rate(p.symbolCode) match {
    case Some(rate) ⇒ p.side match {
      case SELL ⇒ p.execPrice.toDouble - rate.ask.toDouble // 売り
      case BUY ⇒ rate.bid.toDouble - p.execPrice.toDouble // 買い
    }
    case None ⇒ 0
  }

  /**
   * Position predicate applied to the position DB when building rows and sums; the default accepts
   * everything.
   */
  var filter: Position ⇒ Boolean = {p ⇒ true}

  /**
   * Changing the filter rebuilds all rows at once, but only while a source is connected.
   */
  def setFilter(f: Position ⇒ Boolean): Unit = {
    filter = f
    if(_raptor != null) setSource(_raptor)
  }

  /**
   * Read by updateSumValue in per-pair mode: when false the pair's shoko text is shown as "--"
   * instead of the summary value.
   */
  var isFilterInitForCPRow = true

  /**
   * Pops handles in reverse push order and removes each listener, leaving the stack empty.
   */
  private def removeDBHandler() = {
    while(handlerStack.nonEmpty) {
      handlerStack.pop.remove
    }
  }

  val cpSumValue = ListBuffer.empty[CPSumValue]
  val sideSumValue = ListBuffer.empty[SideSumValue]
  /**
   * Both lists are cleared first, so a null kaikei result leaves them empty rather than stale.
   */
  def updateSumValue(): Unit = {
    cpSumValue.clear()
    sideSumValue.clear()
    val kaikei = _tool.raptor.kaikei.resultForUi
    if(kaikei == null) return
    val sumCP = summaryCP.map(x⇒_tool.raptor.cpMap.apply(x))
    // Mode 1 copies ready-made texts from the kaikei summary per pair and adds a side entry only
    // for a side with a positive count.
    if(_tool.appSetting.getPositionSumType == 1){ // BSごと集計
      sumCP.flatMap(key ⇒ kaikei.sitionSummary.get(key)).foreach {p ⇒
        cpSumValue append new CPSumValue(
          cp = p.symbolCode,
          shoko = p.essentialGuaranteeMoneyText,
          swap = p.totalPositionSwapText,
          profit = p.totalPositionProfitText,
          lot = p.totalPositionCountText,
          totalProfit = p.totalPositionUnsettledText
        )

        if(p.buyPositionCount.signum > 0){
          sideSumValue append new SideSumValue(
            cp = p.symbolCode,
            side = BUY,
            lot = p.buyPositionCountText,
            avr = p.buyPositionBuildPriceAverageText,
            profit = p.buyPositionProfitText,
            swap = p.buyPositionSwapText,
            totalProfit = p.buyPositionUnsettledText
          )
        }
        if(p.sellPositionCount.signum > 0){
          sideSumValue append new SideSumValue(
            cp = p.symbolCode,
            side = SELL,
            lot = p.sellPositionCountText,
            avr = p.sellPositionBuildPriceAverageText,
            profit = p.sellPositionProfitText,
            swap = p.sellPositionSwapText,
            totalProfit = p.sellPositionUnsettledText
          )
        }
      }
    } else { // 通貨ペアごと集計　posMapの値を使用するため順序のずれが発生する場合がある
      val fmt = _tool.raptor.fmtForUI
      // Per-pair mode recomputes from the filtered position map instead, grouped by pair and
      // restricted to pairs in summaryCP.
      val cpPosList = _tool.raptor.positionDB.posMapForUI.values.filter(a ⇒ filter(a) && sumCP.contains(a.symbolCode)).toSeq.groupBy(_.symbolCode)
      cpPosList.foreach { case (cp, cpPos) ⇒
        val cpShoko = if(isFilterInitForCPRow){
          kaikei.sitionSummary.get(cp) match{
            case Some(s) ⇒ s.essentialGuaranteeMoneyText
            case _ ⇒ "0"
          }
        } else { "--" }

        // TODO 以下item毎に存在チェックが必要
        val sumProfit = cpPos.map{
          // Positions missing from dditionalPosProfit count as 0, so partial data gives a smaller
          // sum instead of an error.
          p ⇒ kaikei.dditionalPosProfit.get(p.positionId) match {
            case Some(a) ⇒ a.totalProfitLoss
            case None ⇒ BigDecimal(0)
          }
        }.sum
        val cpProfit = fmt(RDecimal(sumProfit.toString))

        val cpSwap = fmt(cpPos.map(_.openSwapProfitLoss.asLong).sum)

        // Lot reads exitPossibleQty back through posMapForUI by position id, with 0 for an id not
        // found.
        val cpLot = cpPos.map{
          p ⇒ _tool.raptor.positionDB.posMapForUI.get(p.positionId) match {
            case Some(a) ⇒ a.exitPossibleQty.asLong
            case None ⇒ 0L
          }}.sum
        val totalProfit = cpPos.map{
          p ⇒ kaikei.dditionalPosProfit.get(p.positionId) match {
            case Some(a) ⇒ a.unfixedYenProfitLoss
            case None ⇒ BigDecimal(0)
          }
        }.sum
        cpSumValue append new CPSumValue(cp, cpShoko, cpSwap, cpProfit, fmt.lot(RInt(cpLot)), fmt(RDecimal(totalProfit.toString)))

        cpPos.groupBy(_.side).foreach { case (side, sidePos) ⇒
          val sumLot = sidePos.map(_.exitPossibleQty.asLong).sum
          val sideLot = fmt.lot(sumLot)
          // Qty-weighted average price, floored to the pair's digit count: 2 lots at 100.10 and 1
          // at 100.40 give 300.60 / 3 = 100.2; a zero lot total yields "0" and skips the division.
          val sideAvr = if(sumLot > 0){
            val sumExec = sidePos.map(a ⇒ a.execPrice.toBigDecimal * BigDecimal(a.exitPossibleQty.asLong)).sum
            val a = sumExec / BigDecimal(sumLot)
            fmt(RDecimal(a.setScale(cp.decimalEffectiveDigit, BigDecimal.RoundingMode.FLOOR).toString()))
          }else{
            "0"
          }

          val sumProfit = sidePos.map{
            p ⇒ kaikei.dditionalPosProfit.get(p.positionId) match {
              case Some(a) ⇒ a.totalProfitLoss
              case None ⇒ BigDecimal(0)
            }
          }.sum
          val sideProfit = fmt(RDecimal(sumProfit.toString))

          val sideSumTotalProfit = sidePos.map{
            p ⇒ kaikei.dditionalPosProfit.get(p.positionId) match {
              case Some(a) ⇒ a.unfixedYenProfitLoss
              case None ⇒ BigDecimal(0)
            }
          }.sum
          val sideTotalProfit = fmt(RDecimal(sideSumTotalProfit.toString))

          val sideSwap = sidePos.map{
            p ⇒ _tool.raptor.positionDB.posMapForUI.get(p.positionId) match {
              case Some(a) ⇒ a.openSwapProfitLoss.asLong
              case None ⇒ 0L
            }
          }.sum
          val sideSwapProfit = fmt(RInt(sideSwap))
          sideSumValue append new SideSumValue(cp, side, sideLot, sideAvr, sideProfit, sideSwapProfit, sideTotalProfit)
        }
      }
    }
  }

  val excludeCP = HashSet.empty[Int]
  val summaryCP = HashSet.empty[Int]
  val openPosId = HashSet.empty[String]
  val excludeSideCP = HashSet.empty[Int]
  var cpSumDisplaySetting = Seq.empty[(String, Boolean)]
  var sideSumDisplaySetting = Seq.empty[(String, Boolean)]

  /**
   * Keeps only opened position ids that still exist in the position map; others are dropped.
   */
  def normalizeOpenPositionId(raptor: Raptor) = {
    val p = openPosId.toSeq intersect raptor.positionDB.posMapForUI.map(_._2.positionId).toSeq
    openPosId.clear()
    openPosId ++= p
  }

  /**
   * With nothing collapsed: if no position has close orders, or all of them are already open,
   * collapse every pair (clearing opened ids in the second case); otherwise open every position
   * that has close orders. With any pair collapsed, expand all. Then rebuild.
   */
  def toggleExpandAll() = {
    if(excludeCP.isEmpty) {
      val allCP = tree.cpRows.map(_.cp.code).toSet
      val m = _raptor.orderDB.closeOrderBundleMapForUI
      val allPosId = tree.kessaiRows.collect{case p if(m.isDefinedAt(p.src.positionId)) ⇒ p.src.positionId}.toArray
      if(allPosId.isEmpty) {
        excludeCP ++= allCP
      }
      else if(allPosId.forall(openPosId.contains(_))) {
        excludeCP ++= allCP
        openPosId.clear()
      }
      else {
        openPosId ++= allPosId
      }
    }
    else {
      excludeCP.clear()
    }
    if(_raptor != null) setSource(_raptor)
  }

  def toggleExcludeCP(cp: CP) = {
    val code = cp.code
    if(excludeCP.contains(code)) {
      excludeCP -= code
    }
    else {
      excludeCP += code
    }
    if(_raptor != null) setSource(_raptor)
  }

  def toggleExcludeSideCP(cp: CP, side: RSide) = {
    // Pair and side share one key, code * 100 + side code; for example, pair 5 with side code 2
    // gives 502. Keys stay distinct only while side codes stay within 0–99.
    val code = cp.code * 100 + side.code.toInt
    if(excludeSideCP.contains(code)) {
      excludeSideCP -= code
    }
    else {
      excludeSideCP += code
    }
    if(_raptor != null) setSource(_raptor)
  }

  /**
   * All-or-nothing: any summary pair switches every summary off, otherwise every pair currently
   * shown as a header is switched on.
   */
  def toggleAllSummaryCP() = {
    if(summaryCP.nonEmpty){
      summaryCP.clear()
    } else {
      summaryCP ++= tree.cpRows.map(_.cp.code).toSet
    }
    if(_raptor != null) setSource(_raptor)
  }


  def toggleSummaryCP(cp: CP) = {
    val code = cp.code
    if(summaryCP.contains(code)) {
      summaryCP -= code
    }
    else {
      summaryCP += code
    }
    if(_raptor != null) setSource(_raptor)
  }

  /**
   * A pair header toggles that pair's collapse; a position row with an empty closeOrderId toggles
   * whether its close orders are shown; other rows do nothing.
   */
  override def onExpandRow(id: Any) = {
    getByID(id) foreach {
      case r:CPRow ⇒ toggleExcludeCP(r.cp)
      case r:PosRow if (r.closeOrderId == "") ⇒
        if(openPosId.contains(id.toString))
          openPosId -= id.toString
        else
          openPosId += id.toString
        if(_raptor != null) setSource(_raptor)
      case _ ⇒
    }
  }

  def onPositionInitialized() = {
  }

  /**
   * Holds every listener handle registered by setSource so the next setSource or disconnectSource
   * can remove them.
   */
  private val handlerStack = MStack.empty[ListenerHandler]
  var _tool: UITool = _
  private[contents] var _raptor: Raptor = _
  /**
   * Rebuilds rows and re-registers listeners; calling it again is the standard way all toggles
   * refresh, since the old handlers are removed first and so never fire twice.
   */
  def setSource(raptor: Raptor) = {
    def searchCloseOrder(p: Position, ordDB: OrderDB) = {
      ordDB.closeOrderBundleMapForUI.get(p.positionId)
    }

    removeDBHandler()
    _raptor = raptor
    val posDB = raptor.positionDB
    val ordDB = raptor.orderDB

    // A position is hidden when its pair or its pair-side key is collapsed.
    def isShouldShowRow(p: Position) = {
      !excludeCP.contains(p.symbolCode.code)  &&
      !excludeSideCP.contains(p.symbolCode.code * 100 + p.side.code.toInt)
    }

    // A saved settlement lot survives the rebuild but is capped at the current exitPossibleQty: a
    // saved 5 with 3 still closable gives 3.
    def _createPosRow(p: Position) = {
      val klot = kessaiBackup.get(p.positionId).getOrElse(p.exitPossibleQty)
      new PosRow(p, PositionModel.this) with KessaiLotRow {
        var kessaiLot: RInt = klot.min(p.exitPossibleQty)
      }
    }

    def createRow(side: RSide, cp: CP) = new BSSumRow(cp, side, excludeSideCP)

    def isExistCPSidePosition(side: RSide, cp: CP, rawPosList: Seq[Position]) : Boolean = {
      rawPosList.exists(p ⇒ p.symbolCode == cp && p.side == side)
    }

    def createRow2(side: RSide, cp: CP, rawPosList: Seq[Position]) = {
      val isSideMissing = !isExistCPSidePosition(side, cp, rawPosList)
      new BSSumRow(cp, side, excludeSideCP, isSideMissing)
    }

    // Summary rows exist only for summary pairs that still have a header. Removal uses a freshly
    // built row, so it relies on BSSumRow's equality.
    def _updateBSSumRow(cp: CP) = {
      if(summaryCP.contains(cp.code) && tree.existsByCPRow(cp)) {
        val rawPosList = posDB.posMapForUI.values.filter(filter).toSeq
        // Mode 1 asks cpSetForUI whether a side exists and marks the row when the filtered list
        // lacks that side; other modes use only the filtered list.
        if(_tool.appSetting.getPositionSumType == 1) {
          if(posDB.cpSetForUI.exists(cp, BUY)) {
            tree += createRow2(BUY, cp, rawPosList)
          }
          else {
            tree -= createRow2(BUY, cp, rawPosList)
          }
          if(posDB.cpSetForUI.exists(cp, SELL)) {
            tree += createRow2(SELL, cp, rawPosList)
          }
          else {
            tree -= createRow2(SELL, cp, rawPosList)
          }
        } else {
          if(isExistCPSidePosition(BUY, cp, rawPosList)) {
            tree += createRow(BUY, cp)
          }
          else {
            tree -= createRow(BUY, cp)
          }
          if(isExistCPSidePosition(SELL, cp, rawPosList)) {
            tree += createRow(SELL, cp)
          }
          else {
            tree -= createRow(SELL, cp)
          }
        }
      }
      else {
        tree -= createRow(BUY, cp)
        tree -= createRow(SELL, cp)
      }
    }

    // Drops the positions' rows and their close-order rows, removes a pair header once no filtered
    // position of that pair remains, and refreshes that pair's summary rows.
    def _excludePosition(plist: Seq[Position]): Unit = {
      tree.removeByPositionIds(plist.map(_.positionId))
      tree --= tree.clOrderRows.filter(o ⇒ plist.map(_.positionId) contains o.posId).toList

      val rawPosList = posDB.posMapForUI.values.filter(filter).toSeq

      val cpSet = plist.map(_.symbolCode).toSet
      cpSet foreach {cp ⇒
        rawPosList.filter(_.symbolCode == cp) match {
          case Nil ⇒ tree -= new CPRow(cp, excludeCP)
          case _ ⇒
        }
        _updateBSSumRow(cp)
      }
    }

    // Adds close-order rows only for filtered, visible positions the user has opened.
    def initOrder() = {
      for{
        p ← posDB.posMapForUI.values.withFilter(filter)
        if(isShouldShowRow(p))
        if(openPosId.contains(p.positionId))
        cl ← searchCloseOrder(p, ordDB)
      } {
        cl.foreach{cl ⇒ tree += new CLOrderRow(p, cl, this)}
      }
    }

    // Runs before init clears the tree, so settlement lots typed into the current rows carry over
    // to the rebuilt rows.
    kessaiBackup ++= tree.kessaiRows.map{a ⇒ (a.id, a.kessaiLot)}

    def init() = {
      tree.clear

      val posList = posDB.posMapForUI.values.filter(filter).toSeq
      val cpSet = posList.map(_.symbolCode).toSet

      // Position rows honour the collapse sets, but headers are created for every filtered pair so
      // a collapsed pair still shows its header.
      tree ++= posList.filter(isShouldShowRow).map(_createPosRow)
      tree ++= cpSet map {cp ⇒ if(summaryCP.contains(cp.code)) new CPSumRow(cp, excludeCP) else new CPRow(cp, excludeCP)}

      cpSet foreach _updateBSSumRow
      updateSumValue()

      // Close orders are added now if the order DB is ready, otherwise on its 'onInit, which also
      // re-sorts; that handler goes onto the stack too.
      if(ordDB.isReadyForUI) initOrder else handlerStack.push(ordDB.on('onInit) {e ⇒
        initOrder
        sortAndFireDataChange()
      })
      onPositionInitialized()
      sortAndFireDataChange()
    }

    // When the position DB is not ready, init is deferred to its init event instead.
    if(posDB.isReadyForUI) {
      init()
    }
    else {
      handlerStack.push(posDB.onInitOnUI(_ ⇒ init()))
    }

    // On removal the saved lot is discarded first so a later position with the same id starts from
    // its full qty.
    handlerStack.push(posDB.onRemoveOnUI {plist ⇒
      plist.foreach(p ⇒ kessaiBackup.remove(p.positionId))
      _excludePosition(plist)
      sortAndFireDataChange()
    })

    // Position insert/update handler: filtered-out positions are excluded; accepted ones get a
    // header if missing and their row rebuilt.
    handlerStack.push(posDB.onPositionOnUI {(p, ioru, _) ⇒
      if(filter(p)) {
        val cp = p.symbolCode
        if(tree.cpRows.find(_.cp == cp).isEmpty) {
          // A pair seen for the first time is expanded even if its code was left in excludeCP.
          excludeCP -= cp.code

          val newCProw = if (summaryCP.contains(cp.code)) new CPSumRow(cp, excludeCP) else new CPRow(cp, excludeCP)
          tree += newCProw
        }

        if(isShouldShowRow(p)) {
          ioru match {
            case Symbol("onUpdate") ⇒
              // An update keeps the lot the user set on the existing row and removes that row
              // before adding the new one.
              val klot = tree.kessaiRows.find(_.id == p.positionId).map(_.kessaiLot).getOrElse(p.exitPossibleQty)
              kessaiBackup += p.positionId → klot
              tree.getByID(p.positionId) foreach {row ⇒ tree -= row} // くっつき禁止
              tree += _createPosRow(p)
            case Symbol("onInsert") ⇒
              // An insert clears any saved lot, so the new row starts at exitPossibleQty.
              kessaiBackup -= p.positionId
              tree += _createPosRow(p)
              if(openPosId.contains(p.positionId)) searchCloseOrder(p, ordDB) foreach {obs ⇒
                obs.map(ob ⇒ new CLOrderRow(p, ob, this)).foreach(row ⇒ tree += row)
              }
          }
        }
        _updateBSSumRow(cp)
        sortAndFireDataChange()
      }
      else {
        _excludePosition(Seq(p))
        _updateBSSumRow(p.symbolCode)
        sortAndFireDataChange()
      }
    })

    handlerStack.push{
      // Adds a close-order row for an order tied to a position only when the pair is expanded and
      // that position is filtered, visible and opened.
      ordDB.on('onOrder){e ⇒
        val o = e.detail.asInstanceOf[Order]
        if(!o.positionId.isEmpty && !excludeCP.contains(o.symbolCode.code)) {
          posDB.posMapForUI.get(o.positionId) foreach {p ⇒
            if(filter(p) && isShouldShowRow(p) && openPosId.contains(o.positionId)) {
              ordDB.orderBundleMapForUI.get(o.orderId) foreach {ob ⇒
                tree += new CLOrderRow(p, ob, this)
                sortAndFireDataChange()
              }
            }
          }
        }
      }
    }

    handlerStack.push{
      // Removes the close-order row with the same order id, if one exists.
      ordDB.on('onRemove) {e ⇒
        val o = e.detail.asInstanceOf[Order]
        if(!o.positionId.isEmpty) tree.clOrderRows.find(_.order.orderId == o.orderId) foreach {c ⇒
          tree -= c
          sortAndFireDataChange()
        }
      }
    }

    handlerStack.push{
      // Kaikei updates only fire a data update; rows are not rebuilt or re-sorted.
      raptor.kaikei.onKaikei{e ⇒ fireDataUpdate()}
    }

  }

  /**
   * Settlement lots keyed by row or position id; filled from current rows before each rebuild and
   * trimmed on removals and inserts.
   */
  private val kessaiBackup = MMap.empty[Any, RInt]

  /**
   * After this, toggles and setFilter no longer rebuild, since they check _raptor for null.
   */
  def disconnectSource() = {
    removeDBHandler()
    _raptor = null
  }

  def count: Int = {
    tree.size
  }

  def iterator: Iterator[RowData] = {
    tree.iterator
  }

  /**
   * Re-sorts with the current sortColumnId and sortDir, then notifies the table.
   */
  def onSortChanged() = {
    tree.resort
    fireDataChange
  }

  def getByID(id: Any) = {
    tree.getByID(id)
  }

  private def sortAndFireDataChange() = {
    tree.resort
    fireDataChange
  }
}
