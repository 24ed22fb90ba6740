/*
 * Checks order rules on records the test builds: expiry sorting and trigger price digits through
 * Order, bundling of ORD records in the order DB, the request maps of the IF-DONE and normal-open
 * builders, and parsing of server date-times. Each record starts from row, which holds every field
 * the client reads, and the test overrides only the fields it cares about; order turns a row into
 * an Order through RValueBuilder. All tests share the one logged-in session of RaptorSession. The
 * order DB test polls the UI-side maps with until, because dispatched records may show there only
 * later.
 */
package raptor

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test


/** Rules of orders: expiry order, trigger price digits, legs into bundles, request fields, server times. */
class OrderRulesTest {
  import RaptorSession.{raptor, tool, until}

  /** An order search row / ORD record with every field the client reads. */
  def row(kv: (String, String)*): Map[String, String] = Map(
    "orderId" -> "T1", "orderSubId" -> "1", "version" -> "1", "orderReceivedDate" -> "2026.12.14.10.00.00",
    "symbolCode" -> "1", "openClose" -> "1", "buySellType" -> "1", "orderStatus" -> "1", "orderQty" -> "10",
    "orderType" -> "2", "orderPrice" -> "140.000", "orderDiv" -> "1", "triggerPrice" -> "", "adjPrice" -> "",
    "activatePrice" -> "", "activateSymbolCode" -> "", "activateDateTime" -> "", "pipSpread" -> "",
    "orderExpireType" -> "3", "orderExpireDate" -> "", "orderExpireTime" -> "", "correctableFlag" -> "1",
    "execPrice" -> "", "straddle" -> "1", "closeSeq" -> "", "closeOption" -> "", "positionId" -> "",
    "repeatEndDate" -> "") ++ kv
  /**
   * The overrides in kv win because ++ keeps the right-hand value for a repeated key. order() with
   * no overrides is the record the expiry test calls gtc, with expire type 3 and no expiry date or
   * time.
   */
  def order(kv: (String, String)*): Order = Order.fromSrc(new RValueBuilder(raptor, row(kv: _*)))

  @Test def ordersSortByExpiryWithGtcLast(): Unit = {
    val gtc = order()
    val day14 = order("orderExpireType" -> "8", "orderExpireDate" -> "2026.12.14")
    val at14h9 = order("orderExpireType" -> "6", "orderExpireDate" -> "2026.12.14", "orderExpireTime" -> "09.30")
    val at15h8 = order("orderExpireType" -> "6", "orderExpireDate" -> "2026.12.15", "orderExpireTime" -> "08.00")
    // sortWith needs a strict less-than, so compareByExpire(_, _) < 0 sorts ascending. The
    // expected order puts null first. Then come the day-14 timed expiry and the day-14 date-only
    // one, then day 15. The expire-type-3 record sorts last.
    val sorted = Seq(gtc, at15h8, day14, null, at14h9).sortWith(Order.compareByExpire(_, _) < 0)
    assertEquals(Seq(null, at14h9, day14, at15h8, gtc), sorted)
  }

  @Test def theTriggerPriceTakesTheDigitsOfTheTriggerPair(): Unit = {
    val b = new RValueBuilder(raptor, row("activatePrice" -> "1.083456", "activateSymbolCode" -> "5"))
    // Activate symbol code 5 gives five decimals, and 1.083456 becomes 1.08345 rather than
    // 1.08346, so extra digits are cut, not rounded.
    assertEquals("1.08345", Order.getActivatePrice(b).toString)
    // Reassigning src reuses the same builder. With activateSymbolCode left empty, 150.1234 comes
    // back with three decimals.
    b.src = row("activatePrice" -> "150.1234")
    assertEquals("150.123", Order.getActivatePrice(b).toString)
  }

  /** ORD records: the legs of one order form one bundle; close legs group under their position. */
  @Test def legsGroupIntoBundlesAndFinishedLegsDrop(): Unit = {
    // ord wraps the given rows in a map under the key "ord" and hands it to dispatchORD on the
    // test thread.
    def ord(rows: Map[String, String]*) = raptor.orderDB.dispatchORD(Map("ord" -> rows.toList))
    val db = raptor.orderDB
    until("order DB ready")(db.isReadyForUI)
    // The sub-10 leg is sent before the sub-4 leg, yet the check below expects o1 to be sub 4, so
    // the bundle's first leg does not follow arrival order.
    ord(row("orderId" -> "T9", "orderSubId" -> "10", "orderStatus" -> "9", "orderDiv" -> "2", "buySellType" -> "2"),
      row("orderId" -> "T9", "orderSubId" -> "4"))
    until("IF-DONE bundle of two legs") { db.orderBundleMapForUI.get("T9").exists(b => b.isReady && b.o1.orderSubId.asInt == 4) }
    // The IF leg fills; the DONE leg becomes the close order of the new position.
    ord(row("orderId" -> "T9", "orderSubId" -> "4", "orderStatus" -> "17", "version" -> "2"),
      row("orderId" -> "T9", "orderSubId" -> "10", "orderStatus" -> "1", "orderDiv" -> "2", "buySellType" -> "2",
        "positionId" -> "P9", "version" -> "2"))
    until("DONE leg under its position") {
      // After the second pair of records, bundle T9 counts one leg, and the close-order map lists
      // T9's order under P9.
      db.closeOrderBundleMapForUI.get("P9").exists(_.map(_.orderId) == Seq("T9")) && db.orderBundleMapForUI("T9").count == 1
    }
    // The cancelled last leg drops the bundle and the position's entry.
    ord(row("orderId" -> "T9", "orderSubId" -> "10", "orderStatus" -> "8", "positionId" -> "P9", "version" -> "3"))
    until("bundle and position entry gone") { !db.orderBundleMapForUI.contains("T9") && !db.closeOrderBundleMapForUI.contains("P9") }
  }

  @Test def ifDoneBuilderSendsTheDoneLegOppositeAndAsAClose(): Unit = {
    val cp = raptor.cpMap(1)
    val b = new IfDoneOrderBuilder
    // null stands where nariOpen takes a rate. The first leg then goes out with empty
    // clientTickPrice and clientTickId.
    b.ifNari(cp, RStraddle.NASI, RSide.SELL, 20, null, tool)
    b.doneWithPip(ROrderType.CSASI, 15)
    val p = b.order.param
    assertEquals("/condor-server-ws/services/compositOrderService/executeCompositOrder", b.order.service)
    val first = p("inputOrderDtoOfFirst").asInstanceOf[Map[String, Any]]
    val done = p("inputOrderDtoOfSecond").asInstanceOf[Map[String, Any]]
    // The quantity 20 goes out as orderQty 20, but the detail text below shows it as 2.0Lot.
    assertEquals(Seq("4", "3", "2", "20", "", ""), Seq("orderSubId", "openClose", "side", "orderQty", "clientTickPrice", "clientTickId")
      .map(k => String.valueOf(first(k))))
    // The DONE leg carries side 1 against the IF leg's side 2, with openClose 2. It sends the 15
    // pips as pipSpread with an empty price, and CSASI goes out as orderType 3.
    assertEquals(Seq("10", "1", "2", "15", "3", ""), Seq("orderSubId", "side", "openClose", "pipSpread", "orderType", "price")
      .map(k => String.valueOf(done(k))))
    assertEquals("USD/JPY 売 2.0Lot 両建なし DONE:逆指15pips", b.makeDetailText())
  }

  @Test def normalOpenSendsTheFormsPricesAndExpiry(): Unit = {
    val b = new NormalOpenOrderBuilder
    b.normalOpen(new contents.OpenOrderDto(raptor.cpMap(1), RSide.BUY, 10, RStraddle.ARI, ROrderType.CSASI,
      ROrderExpireType.GTD, new RDate(2026, 12, 24), new RTime(9, 5, 0), triggerPrice = RDecimal("151.250")), tool)
    val d = b.order.param("inputOrderDto").asInstanceOf[Map[String, Any]]
    // The GTD expiry goes out as type 6 with a dotted date. RTime(9, 5, 0) becomes 09.05,
    // zero-padded and without seconds. A CSASI order leaves price empty and sends its price as
    // triggerPrice.
    assertEquals(Seq("1", "3", "1", "6", "2026.12.24", "09.05", "", "151.250"),
      Seq("orderSubId", "orderType", "openClose", "orderExpireType", "orderExpireDate", "orderExpireTime", "price", "triggerPrice")
        .map(k => String.valueOf(d(k))))
  }

  @Test def serverTimesAreReadAsJapanTime(): Unit = {
    val t = new RConverter().toRDateTime("2026.01.05.09.03.07")
    // The dotted server string is read as Japan time: 09:03:07 there is 00:03:07 UTC, nine hours
    // earlier.
    assertEquals(java.time.Instant.parse("2026-01-05T00:03:07Z").toEpochMilli, t.longTime)
    assertEquals("2026/01/05 09:03:07", t.toYMDHMS())
    // RDateTime.parse takes slashes with an unpadded month, day and hour. toRaptorFormat writes
    // the dotted form back, so the value round-trips.
    assertEquals(t, RDateTime.parse("2026/1/5 9:03:07"))
    assertEquals(t, new RConverter().toRDateTime(t.toRaptorFormat()))
    // Both parsers give null, without throwing, when the separators or the field order do not
    // match their form.
    assertNull(new RConverter().toRDateTime("2026-01-05 09:03:07"))
    assertNull(RDateTime.parse("05/01/2026 09:03:07"))
  }
}
