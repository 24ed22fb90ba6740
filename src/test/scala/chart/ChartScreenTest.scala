package chart

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import chart.technical.TechnicalKind
import contents.TradeSession
import desktop.Content

/** The chart screen's technical info rows, the comparison pane's scale and the gear's session and event maps. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChartScreenTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  private def chart(cpCode: Int): contents.Chart = {
    val c = s.open("chart", s"""{"dataSource": {"cpCode": $cpCode}}""").content.asInstanceOf[contents.Chart]
    TradeSession.waitFor("the bars")(c.chartModel != null && c.chartModel.getMainChartLength > 0)
    c
  }

  @Test def twoTrendTechnicalsBothReachableInTheInfoView(): Unit = {
    val c = chart(1)
    val rows = TradeSession.onUI {
      Seq(TechnicalKind.SMA, TechnicalKind.BOLLINGERBANDS).foreach(c.addTechnical)
      c.doLayoutImmidiate()
      c.chartView.mainChartView.technicalInfoView.children.toSeq
    }
    assertEquals(2, rows.size)
    val sw = c.tool.swing
    rows.foreach { r =>
      val hit = TradeSession.onUI(sw.scaledGetCompoAt(((r.client.x + 5) * sw.scale).toInt, ((r.client.y + r.client.h / 2) * sw.scale).toInt))
      assertTrue(hit.exists(h => TradeSession.all(r).contains(h)), s"row ${r.id} under the mouse")
    }
  }
}
