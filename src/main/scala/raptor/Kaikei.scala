/*
 * Every timer tick, figures profit and loss for each open position from a snapshot of rates, sums
 * those figures per CP, and adds the margin needed by pending orders. It then folds everything
 * into account-level numbers and publishes one KaikeiResult. KaikeiManager drives this: the tick
 * takes the rate snapshot and hands doCalc to raptor.raptorLooper. doCalc builds an
 * AdditionalPosProfit per position (calcPositionProfit, calcProfit, calcGuaranteeMoney) and groups
 * them into one PositionSummary per CP (sumPositionProfit, then saiyouShokokinJudge). It then
 * totals lots per CP to price order margin, and calls calcAccount to get an AccountDto. The
 * results are formatted into text, then stored in resultForLooper and, inside UI.runOnUI, in
 * resultForUi before the 'onKaikei event is dispatched.
 */
package raptor

import scala.collection.mutable.HashMap
import scala.collection.mutable.ListBuffer

import ui.Event
import ui.EventDispatcher
import ui.ListenerHandler
import ui.UI
import util.Log

/**
 * Holds two copies of the latest result, one written on the looper side and one set inside
 * UI.runOnUI, plus the repeating timer that triggers each recalculation.
 */
class KaikeiManager(val raptor:Raptor) extends Log {
  logTitle = "Kaikei"

  /**
   * Written only at the end of doCalc. It keeps the last complete result when a later run returns
   * early.
   */
  private var resultForLooper:KaikeiResult = null
  /**
   * Stays null until the first complete doCalc has been published, and again after dispose.
   * Readers such as resultSummaryForUI must allow for null.
   */
  var resultForUi:KaikeiResult = null

  /**
   * Milliseconds between ticks. It is replaced by each restart call and reused only for the log
   * line and the new timer.
   */
  private[this] var duration = 1000
  private[this] var timer:javax.swing.Timer = null

  /**
   * Listeners registered through onKaikei receive an Event tagged 'onKaikei whose payload is the
   * new KaikeiResult.
   */
  val eventDispatcherForUi = new EventDispatcher

  /**
   * Option(null) gives None when no result has been published yet. flatMap then yields None as
   * well for a CP that has no positions in the latest result.
   */
  def resultSummaryForUI(cp:CP):Option[PositionSummary] = Option(resultForUi).flatMap { _.sitionSummary.get(cp) }

  /**
   * Partially applies the dispatcher's on method with the 'onKaikei key, so callers only pass the
   * listener and get back a ListenerHandler.
   */
  final def onKaikei:eventDispatcherForUi.Listener => ListenerHandler = eventDispatcherForUi.on('onKaikei) _

  /**
   * Clears both result references and every listener, so later ticks that still finish before the
   * timer stops publish to no one.
   */
  def dispose():Unit = {
    stop
    resultForLooper = null
    resultForUi = null
    eventDispatcherForUi.clear
  }

  /**
   * Wraps restart in UI.runOnUI so the timer field is replaced in the same context where stop
   * clears it.
   */
  def start(d:Int):Unit = {
    UI.runOnUI {
      restart(d)
    }
  }

  /**
   * The null check lets stop be called repeatedly, or before any start, without effect. Nulling
   * the field lets restart skip stopping a dead timer.
   */
  def stop():Unit = {
    UI.runOnUI {
      if (timer != null) {
        timer.stop()
        timer = null
      }
    }
  }

  /**
   * Any running timer is stopped first, so at most one timer per manager fires. Calling this twice
   * with 500 leaves a single 500 ms timer.
   */
  def restart(d:Int):Unit = {
    duration = d
    if (timer != null) {
      timer.stop()
    }
    info(s"Start timer. duration=${duration}ms")
    // Each tick converts the rate cache with toMap before leaving this callback. doCalc then works
    // only on that Map, not on the cache.
    timer = UI.repeat(duration) { t =>
      val rate = raptor.rateDB.cacheForUi.toMap
      raptor.raptorLooper.run { () =>
        doCalc(rate)
      }
    }
  }
  import scala.math.BigDecimal.RoundingMode._

  /**
   * Unrealized profit in the evaluation currency for one position, truncated toward zero. A BUY at
   * 100.00 with bid 101.50, 2 lots of lotAmount 1000 and no conversion symbol gives (101.50 −
   * 100.00) × 2 × 1000 × 1 = 3000. Missing rate keys throw NoSuchElementException, which doCalc
   * avoids by checking every key first.
   */
  def calcProfit(posIt:Position,rate:Map[Int,Rate]):ProfitLoss = {
    val buildPrice = posIt.execPrice.toBigDecimal
    val bidClosePrice = BigDecimal(rate(posIt.symbolCode.code).bidText)
    val askClosePrice = BigDecimal(rate(posIt.symbolCode.code).askText)
    // Both factors default to 1 and stay 1 when the symbol has no yenEvaluationSymbolCode.
    var exRate = BigDecimal(1)
    var exRateForLeverage = BigDecimal(1)
    val side = posIt.side
    val exSC = posIt.symbolCode.yenEvaluationSymbolCode
    if (exSC != null) {
      // Sign of the raw price difference: a BUY gains when bid exceeds the build price, a SELL
      // gains when ask is below it.
      val judgeNumber = if(side == RSide.BUY) { bidClosePrice - buildPrice } else { buildPrice - askClosePrice }
      val exCP = rate(exSC.asInt)
      // A gain is converted at the conversion symbol's bid, and a loss or zero result at its ask.
      // exRateForLeverage always uses the bid, whatever the sign.
      exRate = if (judgeNumber > 0 ) { BigDecimal(exCP.bidText) } else { BigDecimal(exCP.askText) }
      exRateForLeverage = BigDecimal(exCP.bidText)
    }
    val posCnt = posIt.exitPossibleQty.asInt
    val tradeUnit = posIt.symbolCode.lotAmount
    // BUY values at (bid − build) and SELL at (build − ask), so a positive profit means a gain for
    // either side.
    val priceA = if(side == RSide.BUY) { bidClosePrice } else { buildPrice }
    val priceB = if(side == RSide.BUY) { buildPrice } else { askClosePrice }
    var profit  = ((priceA - priceB) * posCnt * tradeUnit) * exRate
    // Flooring the absolute value and restoring the sign truncates toward zero: −1234.7 becomes
    // −1234 and 1234.7 becomes 1234.
    profit  = profit.abs.setScale(0, FLOOR) * profit.signum
    new ProfitLoss(profit,exRate, exRateForLeverage)
  }

  /**
   * The margin comes only from the symbol's buyMargin or sellMargin per lot times exitPossibleQty.
   * The rate map is not read. A SELL of 3 lots with sellMargin 40000 gives 120000.
   */
  def calcGuaranteeMoney(posIt:Position,rate:Map[Int,Rate]):Long = {
    val side = posIt.side
    var margin = if (side == RSide.BUY ) { posIt.symbolCode.buyMargin } else { posIt.symbolCode.sellMargin }
    margin *= posIt.exitPossibleQty.asInt
    margin
  }

  /**
   * Builds the per-position record used by PositionSummary.add and by the UI. It takes the yen
   * profit and conversion rates from calcProfit and the margin from calcGuaranteeMoney.
   */
  def calcPositionProfit(posIt:Position,rate:Map[Int,Rate]):AdditionalPosProfit = {
    val profitLoss1 = calcProfit(posIt,rate)
    val pair = posIt.symbolCode
    // The evaluation price is the bid for a BUY and the ask for a SELL, kept both as the rate's
    // own decimal type (evpR) and as BigDecimal.
    val evpR = { val side = posIt.side; if(side == RSide.BUY) { rate(pair.code).bid } else { rate(pair.code).ask } }
    val evaluationPrice = evpR.toBigDecimal
    val unfixedYenProfitLoss = profitLoss1.profit
    // totalProfitLoss adds the position's open swap to the truncated price profit.
    // unfixedYenProfitLoss is the price profit alone.
    val totalProfitLoss = profitLoss1.profit + BigDecimal(posIt.openSwapProfitLoss.asLong)
    var pipProfitLoss:BigDecimal = null
    val buildPrice = posIt.execPrice.toBigDecimal
    val side = posIt.side
    // Price distance signed so that a gain is positive on either side, as in calcProfit.
    pipProfitLoss = if(side == RSide.BUY) { evaluationPrice - buildPrice } else { buildPrice - evaluationPrice }
    // Math.pow returns a Double that is multiplied into the BigDecimal. With
    // decimalEffectiveDigitBasisPips 2, a difference of 0.035 becomes 3.5.
    pipProfitLoss = pipProfitLoss * Math.pow(10, pair.decimalEffectiveDigitBasisPips)
    // Truncates toward zero at pipsFlen decimals: with pipsFlen 0, 3.5 becomes 3 and −3.5 becomes
    // −3.
    pipProfitLoss = pipProfitLoss.abs.setScale(pair.pipsFlen, FLOOR) * pipProfitLoss.signum
    val guaranteeMoney = calcGuaranteeMoney(posIt,rate)
    new AdditionalPosProfit(
        evaluationPrice
      , evpR
      , totalProfitLoss
      , unfixedYenProfitLoss
      , pipProfitLoss
      , guaranteeMoney
      , profitLoss1.exRate
      , profitLoss1.exRateForLeverage
      , pair
      )
  }

  /**
   * Groups positions by symbolCode into PositionSummary objects. Every position must have an entry
   * in profitMap keyed by positionId, otherwise the lookup throws. Empty input returns an empty
   * map.
   */
  def sumPositionProfit(positions:Iterable[Position],profitMap:HashMap[String, AdditionalPosProfit]):HashMap[CP,PositionSummary] = {
    val commodity = new HashMap[CP,PositionSummary]
    positions.foreach { f =>
      val profitInfo = profitMap(f.positionId)
      val pair = f.symbolCode
      // The first position of a CP creates its summary, and later ones add to the same object.
      if (!commodity.contains(pair)) {
        commodity.put(pair, new PositionSummary(pair))
      }
      val posSum = commodity(pair)
      posSum.add(f, profitInfo)
    }
    // Runs after all adds because saiyouShokokinJudge compares the final buy and sell margin
    // totals of each summary.
    commodity.values.foreach { f =>
      f.saiyouShokokinJudge()
    }
    commodity
  }

  /**
   * Sums the per-CP totals and derives the account figures from them, the cash and
   * scheduled-payment amounts, and the order margin from doCalc. Every value stays an untruncated
   * BigDecimal except marginRate and leverage, which are floored here.
   */
  def calcAccount(account:Account,profitCurrencyPair:HashMap[CP,PositionSummary], orderGuaranteeMoneyTotal:BigDecimal):AccountDto = {
    var totalPositionSwap = BigDecimal(0)
    var totalPositionSwapNoLock = BigDecimal(0)
    var totalPositionSwapLock = BigDecimal(0)
    var totalPositionProfit = BigDecimal(0)
    var totalPositionProfitNoLock = BigDecimal(0)
    var totalPositionProfitLock = BigDecimal(0)
    var essentialGuaranteeMoney = BigDecimal(0)
    var buyPositionUnsettled = BigDecimal(0)
    var buyPositionUnsettledNoLock = BigDecimal(0)
    var buyPositionUnsettledLock = BigDecimal(0)
    var sellPositionUnsettled = BigDecimal(0)
    var sellPositionUnsettledNoLock = BigDecimal(0)
    var sellPositionUnsettledLock = BigDecimal(0)
    var leveragePartUnit = BigDecimal(0)

    profitCurrencyPair.values.foreach { f =>
      totalPositionSwap += f.totalPositionSwap
      totalPositionSwapNoLock += f.totalPositionSwapNoLock
      totalPositionSwapLock += f.totalPositionSwapLock
      totalPositionProfit += f.totalPositionProfit
      totalPositionProfitNoLock += f.totalPositionProfitNoLock
      totalPositionProfitLock += f.totalPositionProfitLock
      essentialGuaranteeMoney += f.essentialGuaranteeMoney
      buyPositionUnsettled += f.buyPositionUnsettled
      buyPositionUnsettledNoLock += f.buyPositionUnsettledNoLock
      buyPositionUnsettledLock += f.buyPositionUnsettledLock
      sellPositionUnsettled += f.sellPositionUnsettled
      sellPositionUnsettledNoLock += f.sellPositionUnsettledNoLock
      sellPositionUnsettledLock += f.sellPositionUnsettledLock
      // Takes the leverage base of whichever side saiyouShokokinJudge chose, not the sum of both
      // sides.
      leveragePartUnit += f.saiyoLeveragePartUnit;
    }

    // Alert and loss-cut thresholds scale the total essential margin by the ratios held on raptor.
    val alertPrice:BigDecimal = raptor.alertRatio.toBigDecimal * essentialGuaranteeMoney
    val lossCutPrice:BigDecimal = raptor.lossCutRatio.toBigDecimal * essentialGuaranteeMoney
    // posprofit sums unfixedYenProfitLoss values, so it excludes swap. Swap is added separately in
    // plAndSwapTotal.
    val posprofit = buyPositionUnsettled + sellPositionUnsettled
    val posprofitNoLock = buyPositionUnsettledNoLock + sellPositionUnsettledNoLock
    val posprofitLock = buyPositionUnsettledLock + sellPositionUnsettledLock
    val acMargin = BigDecimal(account.cashAmount.asLong)
    val paymentMoney = BigDecimal(account.paymentScheduledAmount.asLong)
    val plAndSwapTotal = (posprofit + totalPositionSwap)
    // Cash plus unrealized price profit plus swap. With cash 1,000,000, posprofit −30,000 and swap
    // 5,000, activeMargin is 975,000.
    val activeMargin = acMargin + plAndSwapTotal
    val hacchuShokokin = orderGuaranteeMoneyTotal
    // Unlike possiblePaymentPrice, this counts unrealized results whether positive or negative.
    val orderPossiblePrice = acMargin - paymentMoney + plAndSwapTotal - essentialGuaranteeMoney - hacchuShokokin
    var possiblePaymentPrice = acMargin - paymentMoney - essentialGuaranteeMoney - hacchuShokokin
    // Only a zero or negative profit-plus-swap lowers the payable amount, and gains never raise
    // it. With base 500,000, a −20,000 total gives 480,000, while +20,000 leaves 500,000.
    if (!(plAndSwapTotal > 0)) {
      possiblePaymentPrice += plAndSwapTotal
    }
    var marginRate = BigDecimal(0)
    // With no essential margin the rate stays 0, which avoids dividing by zero.
    if (essentialGuaranteeMoney != 0) {
      marginRate = (acMargin + plAndSwapTotal)
      // Multiplying by 10000 keeps two extra digits before truncation. Cash plus profit and swap
      // of 1,050,000 over 40,000 margin gives 262500, which doCalc passes to RDecimal with 2 as
      // the second argument.
      marginRate = marginRate * 100 * 100 / essentialGuaranteeMoney
      marginRate = marginRate.abs.setScale(0, FLOOR) * marginRate.signum
    }
    var leverage = BigDecimal(0)
    var _leveragePartUnit = leveragePartUnit
    // Leverage stays 0 when there is no leverage base. When there is, activeMargin must be nonzero
    // for this division.
    if (_leveragePartUnit > 0) {
      // Leverage base over activeMargin times 100, floored to two decimals. A base of 2,000,000
      // over 975,000 gives 205.12.
      _leveragePartUnit = _leveragePartUnit / activeMargin
      _leveragePartUnit = _leveragePartUnit  * 100
      _leveragePartUnit = _leveragePartUnit.setScale(2, FLOOR)
      leverage = _leveragePartUnit
    }
    new AccountDto(
    totalPositionSwap
    ,totalPositionSwapNoLock
    ,totalPositionSwapLock
    ,hacchuShokokin
    ,essentialGuaranteeMoney
    ,alertPrice
    ,lossCutPrice
    ,totalPositionProfit
    ,totalPositionProfitNoLock
    ,totalPositionProfitLock
    ,posprofit
    ,posprofitNoLock
    ,posprofitLock
    ,activeMargin
    ,orderPossiblePrice
    ,possiblePaymentPrice
    ,marginRate
    ,leverage)
  }

  /**
   * Incremented once per completed doCalc run. Early returns do not change it.
   */
  var forTest:Int = 0

  /**
   * Runs on raptor.raptorLooper with the snapshot taken by the timer callback. It reads the
   * positionDB, orderDB and accountDB values meant for the looper and ends by publishing a
   * KaikeiResult. Early returns leave both stored results untouched.
   */
  def doCalc(rate:Map[Int,Rate]):Unit = {
    // Skips the run until all three stores report ready and at least one rate is present.
    if(!raptor.positionDB.isReady || !raptor.orderDB.isReady || !raptor.accountDB.isReady || !(rate.size >= 1)) {
      return
    }

    val posIt = raptor.positionDB.posMapForLooper.values
    val ordIt = raptor.orderDB.orderMapForLooper.values
    val account = raptor.accountDB.accountForLooper

    // Every symbol used by a position or an order, plus every conversion symbol of a position,
    // must have a rate. One missing key aborts the run before any lookup could throw.
    val cpSet = posIt.map { _.symbolCode }.toSet union ordIt.map { _.symbolCode }.toSet
    var nonCp = 0
    cpSet.foreach { x => if (!rate.contains(x.code)) { nonCp += 1 } }
    posIt.foreach { p =>
      val exSC = p.symbolCode.yenEvaluationSymbolCode
      if (exSC != null && !rate.contains(exSC.asInt)) { nonCp += 1 }
    }
    if (nonCp > 0){
      return
    }

    // 建玉毎の評価情報を計算します。  --------------------
    val posProfit = new HashMap[String, AdditionalPosProfit]()
    // Entries are keyed by positionId, which sumPositionProfit relies on. A repeated positionId
    // would overwrite the earlier entry.
    posIt.foreach { it =>
      posProfit.put(it.positionId, calcPositionProfit(it,rate))
    }
    // 通貨ペア毎に建玉情報を合計します。 --------------------
    val sumPosProfit = sumPositionProfit(posIt, posProfit)
    // 通貨ペア毎にLot数を合計します。 --------------------
    val sumLot = new HashMap[CP,SumLot]
    // Lot totals start from each CP's open buy and sell quantities, and qualifying orders are
    // added on top below.
    sumPosProfit.values.foreach { x =>
      sumLot.put(x.symbolCode,new SumLot(x.buyPositionCount, x.sellPositionCount))
    }

    // subId-12 orders indexed by orderId, used only by the pairing step that follows.
    val ocobMap = ordIt.collect { case f if f.orderSubId.asInt == 12 => f.orderId -> f }.toMap
    // Only orders with orderDiv 1, an active status and one of the listed subIds count toward
    // order lots.
    val orderList:List[Order] = ordIt.filter { x =>
      val boolDiv    = x.orderDiv.asInt == 1
      val boolSubId  = Set(1,2,4,7,11,13).contains(x.orderSubId.asInt)
      boolDiv && x.orderStatus.isActive && boolSubId
    }.toList

    // Starts as a copy of the filtered list. Paired subId-12 orders are prepended, so order of
    // iteration differs from orderList but the totals do not.
    val addOrderList:ListBuffer[Order] = ListBuffer.concat(orderList)
    orderList.foreach { f =>
      // For subId 11, the subId-12 order with the same orderId is counted as well, but only when
      // its side differs. A missing entry in ocobMap yields null and is skipped.
      if (f.orderSubId.asInt == 11) {
        val ocob = ocobMap.getOrElse(f.orderId, null)
        if (ocob != null && ocob.buySellType != f.buySellType){
          addOrderList.prepend(ocob)
        }
      }
    }
    // A CP that has only orders and no positions gets a fresh zero SumLot before its quantities
    // are added.
    addOrderList.foreach { f =>
      if (!sumLot.isDefinedAt(f.symbolCode)) {
        val newSymbole = new SumLot(0,0)
        sumLot.put(f.symbolCode,newSymbole)
      }
      val sumMap = sumLot(f.symbolCode)
      // Quantities are added to the side given by buySellType. Any other side value matches the
      // last case and changes nothing.
      f.buySellType match {
        case RSide.BUY => sumMap.buyTotal  = sumMap.buyTotal  + f.orderQty.asLong
        case RSide.SELL => sumMap.sellTotal = sumMap.sellTotal + f.orderQty.asLong
        case _ => ""
      }
    }

    // For each CP, only the heavier side's lots beyond the larger open-position side are charged.
    // Positions buy 3 / sell 1 with orders buy 2 / sell 5 give totals 5 and 6. That is the sell
    // side, so (6 − 3) × cp.sellMargin is added.
    var orderGuaranteeMoneyTotal = BigDecimal(0)
    sumLot.foreach { x =>
      val cp = x._1
      val s  = x._2
      // posLot is the larger of the CP's buy and sell position quantities, or 0 when the CP has
      // only orders.
      val posLot =
        if ( sumPosProfit.isDefinedAt(cp) ) {
          val posSum =  sumPosProfit(cp)
          if (posSum.buyPositionCount >= posSum.sellPositionCount) {
            posSum.buyPositionCount
          } else {
            posSum.sellPositionCount
          }
        } else {
          BigDecimal(0)
        }

      // A tie is charged on the buy side with buyMargin.
      if (s.buyTotal >= s.sellTotal){
        val orderLot = s.buyTotal - posLot
        orderGuaranteeMoneyTotal += orderLot * cp.buyMargin
      } else {
        val orderLot = s.sellTotal - posLot
        orderGuaranteeMoneyTotal += orderLot * cp.sellMargin
      }
    }

    // 口座情報を計算します。 --------------------
    val record = calcAccount(account, sumPosProfit, orderGuaranteeMoneyTotal)

    // 結果を格納します。 --------------------
    val result = new KaikeiResult(
        new RInt(record.activeMargin.toLong)
      , new RInt(record.posprofit.toLong)
      , new RInt(record.posprofitNoLock.toLong)
      , new RInt(record.posprofitLock.toLong)
      , new RInt(record.totalPositionProfit.toLong)
      , new RInt(record.totalPositionProfitNoLock.toLong)
      , new RInt(record.totalPositionProfitLock.toLong)
      , new RInt(record.essentialGuaranteeMoney.toLong)
      , new RInt(record.hacchuShokokin.toLong)
      , new RInt(record.orderPossiblePrice.toLong)
      , new RInt(record.possiblePaymentPrice.toLong)
      , new RInt(record.alertPrice.toLong)
      , new RInt(record.lossCutPrice.toLong)
      , account.marginCallAmount
      , account.appropriationAmount
      , account.insufficientAmount
      , account.paymentScheduledAmount
      , new RDecimal(record.marginRate.toLong, 2)
      , new RDecimal(record.leverage.toLong, 2)
      , new RDecimal(record.totalPositionSwap.toLong, 0)
      , new RDecimal(record.totalPositionSwapNoLock.toLong, 0)
      , new RDecimal(record.totalPositionSwapLock.toLong, 0)
      , posProfit
      , sumPosProfit)

    // The formatter is reset to the server's current date before any text is produced from this
    // run.
    val formatter = new RFormatter
    formatter.resetToday(raptor.nowOnServerTime.toRDate)

    // Text fields are filled here, before the result is published, so UI readers never see the
    // null text of an unformatted record.
    posProfit.values.foreach { ar => ar.format(formatter) }
    sumPosProfit.foreach { ar =>
      val (cp,sum) = ar
      sum.format(formatter,cp)
    }

    // The looper copy is set before the UI copy. The UI copy and the event dispatch happen
    // together inside UI.runOnUI.
    resultForLooper = result

    UI.runOnUI {
      resultForUi = result
      eventDispatcherForUi.dispatch(new Event('onKaikei,null,result))
    }
    forTest += 1
  }
}

/**
 * Snapshot of one doCalc run. It holds the account totals as RInt, the ratio, leverage and swap
 * totals as RDecimal, and the four RInt fields copied directly from the account.
 * dditionalPosProfit maps positionId to per-position records, and sitionSummary maps CP to per-CP
 * summaries.
 */
class KaikeiResult(
                    val receivedMargin:RInt
                  , val positionProfitLoss:RInt
                  , val positionProfitLossNoLock:RInt
                  , val positionProfitLossLock:RInt
                  , val profitLoss:RInt
                  , val profitLossNoLock:RInt
                  , val profitLossLock:RInt
                  , val orderRequiredMargin:RInt
                  , val onOrderRequirdMargin:RInt
                  , val orderCapacity:RInt
                  , val paymentPossibleAmount:RInt
                  , val alarmBaseAmount:RInt
                  , val lossCutBaseAmount:RInt
                  , val marginCallAmount:RInt
                  , val appropriationAmount:RInt
                  , val insufficientAmount:RInt
                  , val paymentScheduledAmount:RInt
                  , val marginMaintenanceRatio:RDecimal
                  , val nowLeverage:RDecimal
                  , val openSwapProfitLoss:RDecimal
                  , val openSwapProfitLossNoLock:RDecimal
                  , val openSwapProfitLossLock:RDecimal
                  , val dditionalPosProfit:HashMap[String, AdditionalPosProfit]
                  , val sitionSummary:HashMap[CP,PositionSummary]
) {
}
/**
 * Running buy and sell quantities per CP: open-position quantities first, then qualifying order
 * quantities, both added in doCalc.
 */
class SumLot(var buyTotal:BigDecimal, var sellTotal:BigDecimal) {
  override def toString():String = {
    "SumLot:"+
    "買Lot数合計=[" + buyTotal.toString + "]" +
    " 売Lot数合計=[" + sellTotal.toString + "]"
  }
}

/**
 * Return value of calcProfit: the truncated profit, the rate chosen by that profit's sign, and the
 * bid-based rate used for leverage.
 */
class ProfitLoss(var profit:BigDecimal, var exRate:BigDecimal, var exRateForLeverage:BigDecimal) {
  override def toString():String = {
    "ProfitLoss:"+
    "評価損益=[" + profit.toString + "]" +
    " 円転レート=[" + exRate.toString + "]" +
    " 円転レート(レバレッジ計算用)=[" + exRateForLeverage.toString + "]"
  }
}

/**
 * Per-position valuation built by calcPositionProfit. The numeric fields are fixed at
 * construction. The text forms stay null until format is called.
 */
class AdditionalPosProfit(
    val evaluationPrice:BigDecimal
  , val evaluationPriceR:RDecimal
  , val totalProfitLoss:BigDecimal
  , val unfixedYenProfitLoss:BigDecimal
  , val pipProfitLoss:BigDecimal
  , val guaranteeMoney:BigDecimal
  , val exRate:BigDecimal
  , val exRateForLeverage:BigDecimal
  , cp:CP) {

  /**
   * Cached display strings, set only by format and returned unchanged by the text getters.
   */
  private var _evaluationPrice:String = null
  private var _totalProfitLoss :String = null
  private var _unfixedYenProfitLoss:String = null
  private var _pipProfitLoss:String = null

  /**
   * Yen values are cut to whole numbers by toLong before formatting. The evaluation price keeps
   * its own decimal form, and the pip value goes through pipsForKaikei with this record's CP.
   */
  def format(f:RFormatter):Unit = {
    _evaluationPrice = f.apply(evaluationPriceR)
    _totalProfitLoss = f.apply(new RInt(totalProfitLoss.toLong))
    _unfixedYenProfitLoss = f.apply(new RInt(unfixedYenProfitLoss.toLong))
    _pipProfitLoss = f.pipsForKaikei(pipProfitLoss, cp)
  }

  def evaluationPriceText:String = _evaluationPrice
  def totalProfitLossText:String = _totalProfitLoss
  def unfixedYenProfitLossText:String = _unfixedYenProfitLoss
  def pipProfitLossText:String = _pipProfitLoss

  override def toString():String = {
    "AdditionalPosProfit:"+
    "評価価格(評価レート)=[" + evaluationPrice + "]" +
    " 未実現為替差損益(ポジション損益)=[" + unfixedYenProfitLoss + "]" +
    " pip損益=[" + pipProfitLoss + "]" +
    " 必要証拠金=[" + guaranteeMoney + "]" +
    " 評価損益=[" + totalProfitLoss + "]" +
    " 円転レート=[" + exRate + "]" +
    " 円転レート(レバレッジ計算用(中値))=[" + exRateForLeverage + "]"
  }
}

/**
 * Per-CP accumulator. add is called once per position, saiyouShokokinJudge once after all adds,
 * and format last. Every total is split into buy and sell, and most are split again into locked
 * (positionLockStatus 1) and unlocked parts.
 */
class PositionSummary(val symbolCode:CP) {

  /**
   * Quantity counters. ItemCount is incremented exactly like Count and serves as the divisor for
   * the overall average price.
   */
  var buyPositionCount:BigDecimal = 0
  var buyPositionCountNoLock:BigDecimal = 0
  var buyPositionItemCount:BigDecimal = 0

  var buyPositionProfit:BigDecimal = 0
  var buyPositionProfitNoLock:BigDecimal = 0
  var buyPositionProfitLock:BigDecimal = 0

  var buyPositionSwap:BigDecimal = 0
  var buyPositionSwapNoLock:BigDecimal = 0
  var buyPositionSwapLock:BigDecimal = 0

  var buyPositionUnsettled:BigDecimal = 0
  var buyPositionUnsettledNoLock:BigDecimal = 0
  var buyPositionUnsettledLock:BigDecimal = 0

  var buyPositionBuildPriceAverage:BigDecimal = 0
  var buyPositionBuildPriceAverageNoLock:BigDecimal = 0
  var buyPipProfit:BigDecimal = 0
  var buyPipProfitNoLock:BigDecimal = 0

  /**
   * Running sums of build price times quantity. Dividing them by the matching quantity gives the
   * averages set in add.
   */
  var buyPositionBuildPriceSummary:BigDecimal = 0
  var buyPositionBuildPriceSummaryNoLock:BigDecimal = 0
  var buyLeveragePartUnit:BigDecimal = 0
  var buyGuaranteeMoney:BigDecimal = 0

  var sellPositionCount:BigDecimal = 0
  var sellPositionCountNoLock:BigDecimal = 0
  var sellPositionItemCount:BigDecimal = 0

  var sellPositionProfit:BigDecimal = 0
  var sellPositionProfitNoLock:BigDecimal = 0
  var sellPositionProfitLock:BigDecimal = 0

  var sellPositionSwap:BigDecimal = 0
  var sellPositionSwapNoLock:BigDecimal = 0
  var sellPositionSwapLock:BigDecimal = 0

  var sellPositionUnsettled:BigDecimal = 0
  var sellPositionUnsettledNoLock:BigDecimal = 0
  var sellPositionUnsettledLock:BigDecimal = 0

  var sellPositionBuildPriceAverage:BigDecimal = 0
  var sellPositionBuildPriceAverageNoLock:BigDecimal = 0
  var sellPipProfit:BigDecimal = 0
  var sellPipProfitNoLock:BigDecimal = 0

  var sellPositionBuildPriceSummary:BigDecimal = 0
  var sellPositionBuildPriceSummaryNoLock:BigDecimal = 0
  var sellLeveragePartUnit:BigDecimal = 0
  var sellGuaranteeMoney:BigDecimal = 0

  var totalPositionProfit:BigDecimal = 0
  var totalPositionProfitNoLock:BigDecimal = 0
  var totalPositionProfitLock:BigDecimal = 0

  var totalPositionFee:BigDecimal = 0

  var totalPositionSwap:BigDecimal = 0
  var totalPositionSwapNoLock:BigDecimal = 0
  var totalPositionSwapLock:BigDecimal = 0

  var totalPositionUnsettled:BigDecimal = 0
  var totalPositionUnsettledNoLock:BigDecimal = 0
  var totalPositionUnsettledLock:BigDecimal = 0

  /**
   * Set only by saiyouShokokinJudge from one side's totals. Until then both stay 0.
   */
  var saiyoLeveragePartUnit:BigDecimal = 0
  var essentialGuaranteeMoney:BigDecimal = 0

  var totalPositionCount:BigDecimal = 0

  import scala.math.BigDecimal.RoundingMode._

  /**
   * Must follow add and saiyouShokokinJudge so the totals are final. Amounts are cut to whole
   * numbers by toLong or toInt before formatting, and averages are rebuilt from their BigDecimal
   * text.
   */
  def format(f:RFormatter,cp:CP):Unit = {

    sellPositionProfitText = f.apply(new RInt(sellPositionProfit.toLong))
    sellPositionProfitNoLockText = f.apply(new RInt(sellPositionProfitNoLock.toLong))
    sellPositionProfitLockText = f.apply(new RInt(sellPositionProfitLock.toLong))
    buyPositionProfitText = f.apply(new RInt(buyPositionProfit.toLong))
    buyPositionProfitNoLockText = f.apply(new RInt(buyPositionProfitNoLock.toLong))
    buyPositionProfitLockText = f.apply(new RInt(buyPositionProfitLock.toLong))
    sellPositionSwapText = f.apply(new RInt(sellPositionSwap.toLong))
    sellPositionSwapNoLockText = f.apply(new RInt(sellPositionSwapNoLock.toLong))
    sellPositionSwapLockText = f.apply(new RInt(sellPositionSwapLock.toLong))
    buyPositionSwapText = f.apply(new RInt(buyPositionSwap.toLong))
    buyPositionSwapNoLockText = f.apply(new RInt(buyPositionSwapNoLock.toLong))
    buyPositionSwapLockText = f.apply(new RInt(buyPositionSwapLock.toLong))
    sellPositionUnsettledText = f.apply(new RInt(sellPositionUnsettled.toLong))
    sellPositionUnsettledNoLockText = f.apply(new RInt(sellPositionUnsettledNoLock.toLong))
    sellPositionUnsettledLockText = f.apply(new RInt(sellPositionUnsettledLock.toLong))
    buyPositionUnsettledText = f.apply(new RInt(buyPositionUnsettled.toLong))
    buyPositionUnsettledNoLockText = f.apply(new RInt(buyPositionUnsettledNoLock.toLong))
    buyPositionUnsettledLockText = f.apply(new RInt(buyPositionUnsettledLock.toLong))
    sellPipProfitText = f.pipsForKaikei(sellPipProfit, cp)
    buyPipProfitText = f.pipsForKaikei(buyPipProfit, cp)
    sellPipProfitNoLockText = f.pipsForKaikei(sellPipProfitNoLock, cp)
    buyPipProfitNoLockText = f.pipsForKaikei(buyPipProfitNoLock, cp)
    sellPositionCountText = f.lot(new RInt(sellPositionCount.toInt))
    buyPositionCountText = f.lot(new RInt(buyPositionCount.toInt))
    sellPositionCountNoLockText = f.lot(new RInt(sellPositionCountNoLock.toInt))
    buyPositionCountNoLockText = f.lot(new RInt(buyPositionCountNoLock.toInt))
    buyPositionBuildPriceAverageText = f.apply(RDecimal(buyPositionBuildPriceAverage.toString))
    sellPositionBuildPriceAverageText = f.apply(RDecimal(sellPositionBuildPriceAverage.toString))
    buyPositionBuildPriceAverageNoLockText = f.apply(RDecimal(buyPositionBuildPriceAverageNoLock.toString))
    sellPositionBuildPriceAverageNoLockText = f.apply(RDecimal(sellPositionBuildPriceAverageNoLock.toString))
    totalPositionProfitText = f.apply(new RInt(totalPositionProfit.toLong))
    totalPositionProfitNoLockText = f.apply(new RInt(totalPositionProfitNoLock.toLong))
    totalPositionProfitLockText = f.apply(new RInt(totalPositionProfitLock.toLong))
    totalPositionSwapText = f.apply(new RInt(totalPositionSwap.toLong))
    totalPositionSwapNoLockText = f.apply(new RInt(totalPositionSwapNoLock.toLong))
    totalPositionSwapLockText = f.apply(new RInt(totalPositionSwapLock.toLong))
    totalPositionUnsettledText = f.apply(new RInt(totalPositionUnsettled.toLong))
    totalPositionUnsettledNoLockText = f.apply(new RInt(totalPositionUnsettledNoLock.toLong))
    totalPositionUnsettledLockText = f.apply(new RInt(totalPositionUnsettledLock.toLong))
    essentialGuaranteeMoneyText = f.apply(new RInt(essentialGuaranteeMoney.toLong))
    totalPositionCountText = f.lot(new RInt(totalPositionCount.toLong))
  }

  /**
   * Display strings filled only by format. Each stays null on a summary that has not been
   * formatted.
   */
  var sellPositionProfitText:String = null
  var sellPositionProfitNoLockText:String = null
  var sellPositionProfitLockText:String = null

  var buyPositionProfitText:String = null
  var buyPositionProfitNoLockText:String = null
  var buyPositionProfitLockText:String = null

  var sellPositionSwapText:String = null
  var sellPositionSwapNoLockText:String = null
  var sellPositionSwapLockText:String = null

  var buyPositionSwapText:String = null
  var buyPositionSwapNoLockText:String = null
  var buyPositionSwapLockText:String = null

  var sellPositionUnsettledText:String = null
  var sellPositionUnsettledNoLockText:String = null
  var sellPositionUnsettledLockText:String = null

  var buyPositionUnsettledText:String = null
  var buyPositionUnsettledNoLockText:String = null
  var buyPositionUnsettledLockText:String = null

  var sellPipProfitText:String = null
  var buyPipProfitText:String = null
  var sellPipProfitNoLockText:String = null
  var buyPipProfitNoLockText:String = null

  var sellPositionCountText:String = null
  var buyPositionCountText:String = null
  var sellPositionCountNoLockText:String = null
  var buyPositionCountNoLockText:String = null

  var buyPositionBuildPriceAverageText:String = null
  var sellPositionBuildPriceAverageText:String = null
  var buyPositionBuildPriceAverageNoLockText:String = null
  var sellPositionBuildPriceAverageNoLockText:String = null

  var totalPositionProfitText:String = null
  var totalPositionProfitNoLockText:String = null
  var totalPositionProfitLockText:String = null

  var totalPositionSwapText:String = null
  var totalPositionSwapNoLockText:String = null
  var totalPositionSwapLockText:String = null

  var totalPositionUnsettledText:String = null
  var totalPositionUnsettledNoLockText:String = null
  var totalPositionUnsettledLockText:String = null

  var essentialGuaranteeMoneyText:String = null
  var totalPositionCountText:String = null

  /**
   * Adds one position to the running totals of its side and recomputes that side's averages and
   * pip values from the totals so far. Lock status 1 sends amounts to the Lock buckets, and any
   * other value sends them to the NoLock ones.
   */
  def add(posIt:Position,profitInfo:AdditionalPosProfit):Unit = {

    // exitPossibleQty is the quantity used for every count, weighted sum and leverage base below.
    val exitPossibleQty = BigDecimal(posIt.exitPossibleQty.asLong)
    val execPrice:BigDecimal = posIt.execPrice.toBigDecimal

    val openSwapProfitLoss:BigDecimal = BigDecimal(posIt.openSwapProfitLoss.asLong)
    val decimalEffectiveDigit:Int = posIt.symbolCode.decimalEffectiveDigit
    val decimalEffectiveDigitBasisPips:Int = posIt.symbolCode.decimalEffectiveDigitBasisPips
    val tradeUnit:Long = posIt.symbolCode.lotAmount
    val rate:BigDecimal = profitInfo.evaluationPrice
    val unfixedYenProfitLoss:BigDecimal = profitInfo.unfixedYenProfitLoss
    val guaranteeMoney:BigDecimal = profitInfo.guaranteeMoney
    val totalProfitLoss:BigDecimal = profitInfo.totalProfitLoss
    val exRateForLeverage:BigDecimal = profitInfo.exRateForLeverage

    val side = posIt.side
    if(side == RSide.BUY){

      buyPositionCount += exitPossibleQty
      buyPositionItemCount += exitPossibleQty
      // Only unlocked positions feed the NoLock count and weighted sum that the NoLock average is
      // built from.
      if ( posIt.positionLockStatus != 1 ) {
        buyPositionCountNoLock += exitPossibleQty
        buyPositionBuildPriceSummaryNoLock += (execPrice * exitPossibleQty)
      }

      buyPositionBuildPriceSummary += (execPrice * exitPossibleQty)

      buyPositionProfit += totalProfitLoss
      if(posIt.positionLockStatus == 1) {
        buyPositionProfitLock += totalProfitLoss
      } else  {
        buyPositionProfitNoLock += totalProfitLoss
      }

      buyPositionSwap += openSwapProfitLoss
      if(posIt.positionLockStatus == 1) {
        buyPositionSwapLock += openSwapProfitLoss
      } else {
        buyPositionSwapNoLock += openSwapProfitLoss
      }

      buyPositionUnsettled += unfixedYenProfitLoss
      if(posIt.positionLockStatus == 1) {
        buyPositionUnsettledLock += unfixedYenProfitLoss
      } else {
        buyPositionUnsettledNoLock += unfixedYenProfitLoss
      }

      // The average is recomputed on every add and truncated toward zero at decimalEffectiveDigit
      // decimals. Buys of 2 at 100.10 and 1 at 100.40 give 300.60 / 3 = 100.20.
      if (buyPositionItemCount != 0) {
        // DECIMALEFFECTDIGIT位にするのは良くないかもしれない。。
        var _averageBuy = buyPositionBuildPriceSummary
        _averageBuy = _averageBuy / buyPositionItemCount
        buyPositionBuildPriceAverage = _averageBuy.abs.setScale(decimalEffectiveDigit, FLOOR) * _averageBuy.signum

        // The NoLock average is refreshed only when the current position is unlocked. Adding a
        // locked position leaves the previous NoLock average as it was.
        if ( posIt.positionLockStatus != 1 && buyPositionCountNoLock != 0) {
          // DECIMALEFFECTDIGIT位にするのは良くないかもしれない。。
          var _averageBuy = buyPositionBuildPriceSummaryNoLock
          _averageBuy = _averageBuy / buyPositionCountNoLock
          buyPositionBuildPriceAverageNoLock = _averageBuy.abs.setScale(decimalEffectiveDigit, FLOOR) * _averageBuy.signum

        }

      }
      // Overwritten on each add rather than summed: the evaluation price minus the current
      // average, times 10^decimalEffectiveDigitBasisPips. Bid 100.35 against average 100.20 with 2
      // digits gives 15.
      buyPipProfit = 0
      var _rate = rate
      _rate  -=  buyPositionBuildPriceAverage
      _rate = _rate * Math.pow(10,decimalEffectiveDigitBasisPips)
      buyPipProfit  = _rate

      if ( posIt.positionLockStatus != 1 ) {
        var _rate = rate
        _rate  -=  buyPositionBuildPriceAverageNoLock
        _rate = _rate * Math.pow(10,decimalEffectiveDigitBasisPips)
        buyPipProfitNoLock = _rate
      }

      buyGuaranteeMoney += guaranteeMoney
      // Leverage base: evaluation price × quantity × lotAmount × exRateForLeverage. A rate of
      // 100.35 for 2 lots of 1000 with rate 1 adds 200700.
      buyLeveragePartUnit += rate * exitPossibleQty * tradeUnit * exRateForLeverage
    }else{
      // Mirror of the buy branch, except that the sell pip value is the average minus the
      // evaluation price, so a falling price is positive.
      sellPositionCount += exitPossibleQty
      sellPositionItemCount += exitPossibleQty
      if ( posIt.positionLockStatus != 1 ) {
        sellPositionCountNoLock += exitPossibleQty
        sellPositionBuildPriceSummaryNoLock += (execPrice * exitPossibleQty)
      }
      sellPositionBuildPriceSummary += (execPrice * exitPossibleQty)

      sellPositionProfit += totalProfitLoss
      if(posIt.positionLockStatus == 1) {
        sellPositionProfitLock += totalProfitLoss
      }else{
        sellPositionProfitNoLock += totalProfitLoss
      }

      sellPositionSwap += openSwapProfitLoss
      if(posIt.positionLockStatus == 1){
        sellPositionSwapLock += openSwapProfitLoss
      }else{
        sellPositionSwapNoLock += openSwapProfitLoss
      }

      sellPositionUnsettled += unfixedYenProfitLoss
      if(posIt.positionLockStatus == 1) {
        sellPositionUnsettledLock += unfixedYenProfitLoss
      }else{
        sellPositionUnsettledNoLock += unfixedYenProfitLoss
      }

      // Same averaging as the buy side, using the sell sums and counts.
      if (sellPositionItemCount != 0) {

        var _averageSell = sellPositionBuildPriceSummary
        _averageSell = _averageSell / sellPositionItemCount
        sellPositionBuildPriceAverage = _averageSell.abs.setScale(decimalEffectiveDigit, FLOOR) * _averageSell.signum

        if ( posIt.positionLockStatus != 1 && sellPositionCountNoLock != 0) {

          var _averageSell = sellPositionBuildPriceSummaryNoLock
          _averageSell = _averageSell / sellPositionCountNoLock
          sellPositionBuildPriceAverageNoLock = _averageSell.abs.setScale(decimalEffectiveDigit, FLOOR) * _averageSell.signum

        }
      }
      // For sells, an average of 100.20 against an ask of 100.05 with 2 digits gives 15.
      sellPipProfit = 0
      var _rate = sellPositionBuildPriceAverage
      _rate  -=  rate
      _rate = _rate * Math.pow(10,decimalEffectiveDigitBasisPips)
      sellPipProfit  = _rate

      if ( posIt.positionLockStatus != 1 ) {
        var _rate = sellPositionBuildPriceAverageNoLock
        _rate  -=  rate
        _rate = _rate * Math.pow(10,decimalEffectiveDigitBasisPips)
        sellPipProfitNoLock = _rate
      }

      sellGuaranteeMoney += guaranteeMoney
      sellLeveragePartUnit += rate * exitPossibleQty * tradeUnit * exRateForLeverage
    }
    // The totals are rebuilt from both sides after each add, so they are always in step with the
    // side counters.
    totalPositionProfit   = buyPositionProfit   + sellPositionProfit
    totalPositionProfitNoLock = buyPositionProfitNoLock + sellPositionProfitNoLock
    totalPositionProfitLock   = buyPositionProfitLock   + sellPositionProfitLock
    totalPositionSwap = buyPositionSwap + sellPositionSwap
    totalPositionSwapNoLock = buyPositionSwapNoLock + sellPositionSwapNoLock
    totalPositionSwapLock = buyPositionSwapLock + sellPositionSwapLock
    totalPositionUnsettled = buyPositionUnsettled + sellPositionUnsettled
    totalPositionUnsettledNoLock = buyPositionUnsettledNoLock + sellPositionUnsettledNoLock
    totalPositionUnsettledLock   = buyPositionUnsettledLock   + sellPositionUnsettledLock
    totalPositionFee += 0

    // Total quantity across both sides, formatted later as a lot count.
    totalPositionCount = buyPositionCount + sellPositionCount
  }

  /**
   * Keeps only the side with the larger margin as the CP's essential margin and leverage base. Buy
   * 40000 against sell 30000 picks buy. A tie picks sell.
   */
  def saiyouShokokinJudge():Unit = {
    if (buyGuaranteeMoney > sellGuaranteeMoney) {
      saiyoLeveragePartUnit = buyLeveragePartUnit
      essentialGuaranteeMoney = buyGuaranteeMoney
    }else{
      saiyoLeveragePartUnit = sellLeveragePartUnit
      essentialGuaranteeMoney = sellGuaranteeMoney
    }
  }

  override def toString():String = {
    "CommodityProfitInfo:"+
    "通貨ペア=[" + symbolCode.text + "]" +
    " 買ポジション枚数=[" + buyPositionCount + "]" +
    " 売ポジション枚数=[" + sellPositionCount + "]" +
    " 買ポジション評価損益=[" + buyPositionProfit + "]" +
    " 売ポジション評価損益=[" + sellPositionProfit + "]" +
    " 合計評価損益=[" + totalPositionProfit + "]" +
    " レバレッジ=[" + saiyoLeveragePartUnit + "]"
  }
}

/**
 * Untruncated account figures returned by calcAccount. doCalc converts them to RInt or RDecimal
 * when it builds the KaikeiResult.
 */
class AccountDto(

    val totalPositionSwap :BigDecimal
    , val totalPositionSwapNoLock :BigDecimal
    , val totalPositionSwapLock :BigDecimal
    , val hacchuShokokin :BigDecimal
    , val essentialGuaranteeMoney :BigDecimal
    , val alertPrice :BigDecimal
    , val lossCutPrice :BigDecimal
    , val totalPositionProfit :BigDecimal
    , val totalPositionProfitNoLock :BigDecimal
    , val totalPositionProfitLock :BigDecimal
    , val posprofit :BigDecimal
    , val posprofitNoLock :BigDecimal
    , val posprofitLock :BigDecimal
    , val activeMargin :BigDecimal
    , val orderPossiblePrice :BigDecimal
    , val possiblePaymentPrice :BigDecimal
    , val marginRate :BigDecimal
    , val leverage :BigDecimal

) {
  /**
   * The text includes the combined totals only and leaves out the NoLock and Lock variants.
   */
  override def toString():String = {
    "AccountDto:" +
    "未実現スワップ=[" + totalPositionSwap.toString + "]" +
    " 使用中証拠金=[" + hacchuShokokin.toString + "]" +
    " 必要証拠金=[" + essentialGuaranteeMoney.toString + "]" +
    " アラート基準額=[" + alertPrice.toString + "]" +
    " ロスカット基準額=[" + lossCutPrice.toString + "]" +
    " 評価損益=[" + totalPositionProfit.toString + "]" +
    " ポジション損益=[" + posprofit.toString + "]" +
    " 有効証拠金額=[" + activeMargin.toString + "]" +
    " 発注可能金額=[" + orderPossiblePrice.toString + "]" +
    " 出金可能金額=[" + possiblePaymentPrice.toString + "]" +
    " 有効比率=[" + marginRate.toString + "]" +
    " レバレッジ=[" + leverage.toString + "]"
  }
}
