/*
 * Checks two helpers of the chart's order drag and data export. MainChartDecorator.orderDragParam
 * turns a dragged leg into the name and value of the order parameter to change.
 * contents.Chart.csvLines turns a newest-first bar sequence into CSV rows under a header.
 */
package chart

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import raptor.{RCPrice4, RDateTime, RDecimal}

/** What a drag of an order symbol changes, and the CSV of the bars. */
class MainChartDecoratorTest {
  private def d(s: String) = RDecimal(s)

  @Test def aLegDraggedToAPriceChangesThatLegsPrice(): Unit = {
    // For a plain price drag the reference price is not used, so null is passed for leg 1.
    assertEquals(("price1", d("110.250")), MainChartDecorator.orderDragParam(1, false, false, d("110.250"), null))
    assertEquals(("price2", d("109.500")), MainChartDecorator.orderDragParam(2, false, false, d("109.500"), d("110.000")))
  }

  @Test def aTrailLegChangesItsWidthAndATriggerItsTrigger(): Unit = {
    // With the third flag set, the value is the distance from the reference rather than the
    // dropped price: 110.000 - 109.650 = 0.350.
    assertEquals(("trail2", d("0.350")), MainChartDecorator.orderDragParam(2, false, true, d("109.650"), d("110.000")))
    // With the second flag set, the name carries no leg number and the dropped price is kept as it
    // is, even though the trail flag is also set.
    assertEquals(("trigger", d("111.000")), MainChartDecorator.orderDragParam(1, true, true, d("111.000"), d("110.000")))
  }

  @Test def csvListsTheBarsOldestFirst(): Unit = {
    val newest = new RCPrice4(RDateTime(2024, 5, 1, 10, 5), d("1.5"), d("1.7"), d("1.4"), d("1.6"), 2L)
    val older = new RCPrice4(RDateTime(2024, 5, 1, 10, 0), d("1.2"), d("1.6"), d("1.1"), d("1.5"), 1L)
    val lines = contents.Chart.csvLines(IndexedSeq(newest, older))
    // The rows reverse the input order, so the 10:00 bar comes before the 10:05 bar, and prices
    // print as their decimal text.
    assertEquals(Seq("日時,始値,高値,安値,終値", older.logTime.asText() + ",1.2,1.6,1.1,1.5", newest.logTime.asText() + ",1.5,1.7,1.4,1.6"), lines)
  }
}
