package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import raptor.RSide

/** The position list: positions held before the login, grouped per pair, with the sum rows and the lock. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PositionListTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = {
    app.StandIn.setup
    val a = stubs.server.Trading.accounts("1000001")
    // two USD/JPY sells, a USD/JPY buy and an EUR/JPY sell at market, before the login
    for ((cp, side) <- Seq(1 -> 2, 1 -> 2, 1 -> 1, 2 -> 2))
      stubs.server.Trading.normalOrder(a, Map("inputOrderDto" -> Map("symbolCode" -> cp.toString, "side" -> side.toString,
        "orderType" -> "1", "orderQty" -> "1", "openClose" -> "1")))
    s = new TradeSession
  }
  @AfterAll def logout(): Unit = s.close()

  private def list(): PositionList = {
    val p = s.open("position").content.asInstanceOf[PositionList]
    // Waits for at least the four position rows; pair rows are a separate type, CPRow, and not
    // counted.
    TradeSession.waitFor("position rows")(p.model.iterator.count(r => r.isInstanceOf[PosRow]) >= 4)
    p
  }

  @Test def positionsAreGroupedPerPairWithSideSums(): Unit = {
    val p = list()
    val rows = TradeSession.onUI(p.model.iterator.toList)
    assertEquals(Set(1, 2), rows.collect { case r: CPRow => r.cp.code }.toSet)
    // each pair row comes before its positions
    val firstUsd = rows.indexWhere { case r: PosRow => r.src.symbolCode.code == 1 case _ => false }
    assertTrue(rows.indexWhere { case r: CPRow => r.cp.code == 1 case _ => false } < firstUsd)
    // The side sums are waited for after the summary rows of every pair are toggled on.
    TradeSession.onUI(p.model.toggleAllSummaryCP())
    TradeSession.waitFor("the sums")(p.model.sideSumValue.exists(v => v.cp.code == 1 && v.side == RSide.SELL))
    val sell = p.model.sideSumValue.find(v => v.cp.code == 1 && v.side == RSide.SELL).get
    val sells = s.raptor.positionDB.posMapForUI.values.filter(x => x.symbolCode.code == 1 && x.side == RSide.SELL).toSeq
    // The sell sum must equal the exit-possible lots of all USD/JPY sells in the position DB,
    // formatted with the same lot format.
    assertEquals(s.raptor.fmtForUI.lot(sells.map(_.exitPossibleQty.asLong).sum), sell.lot)
  }

  @Test def aPositionIsLockedAndUnlocked(): Unit = {
    list()
    val pos = s.raptor.positionDB.posMapForUI.values.find(_.symbolCode.code == 2).get
    val id = pos.positionId
    // positionLock with 1 locks and with 2 unlocks; positionLockStatus in the position DB is then
    // checked for the same codes.
    TradeSession.await(OrderList.send(s.tool, "ポジションロック", id, raptor.OrderBuilder.positionLock(Seq(id), 1)))
    TradeSession.waitFor("the lock")(s.raptor.positionDB.posMapForUI(id).positionLockStatus.asInt == 1)
    TradeSession.await(OrderList.send(s.tool, "ポジションロック解除", id, raptor.OrderBuilder.positionLock(Seq(id), 2)))
    TradeSession.waitFor("the unlock")(s.raptor.positionDB.posMapForUI(id).positionLockStatus.asInt == 2)
  }

  @Test def theFilterKeepsOnePairAndSide(): Unit = {
    val f = PositionList.filterOf(Map("cp" -> 1, "bs" -> "sell"))
    val all = s.raptor.positionDB.posMapForUI.values.toSeq
    assertEquals(all.count(x => x.symbolCode.code == 1 && x.side == RSide.SELL), all.count(f))
    // At least the two sells placed before login pass; positions from other tests may add more.
    assertTrue(all.count(f) >= 2)
  }
}
