/*
 * Opens charts through one TradeSession for the class and checks three things. Each technical info
 * row must be what a hit test finds at its own place. The comparison oscillator's scale sliders
 * must follow the pair chosen in its settings. Pressing OK in the gear's settings screen must
 * leave every market session and every economic importance switched on, both in the chart's param
 * and in its setting model.
 */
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
      // The layout runs at once so the rows have client bounds before they are hit-tested.
      c.doLayoutImmidiate()
      c.chartView.mainChartView.technicalInfoView.children.toSeq
    }
    assertEquals(2, rows.size)
    val sw = c.tool.swing
    rows.foreach { r =>
      // The point is 5 px into the row and halfway down, turned into Swing pixels by sw.scale; the
      // hit must be the row or one of its descendants.
      val hit = TradeSession.onUI(sw.scaledGetCompoAt(((r.client.x + 5) * sw.scale).toInt, ((r.client.y + r.client.h / 2) * sw.scale).toInt))
      assertTrue(hit.exists(h => TradeSession.all(r).contains(h)), s"row ${r.id} under the mouse")
    }
  }

  @Test def theComparisonPanesSlidersTakeItsOwnPair(): Unit = {
    val c = chart(5) // EUR/USD; the comparison starts on the default pair, USD/JPY
    val o = TradeSession.onUI { c.addTechnical(TechnicalKind.OTHER_CP_OSC); c.chartView.subChartView.oscillators.head }
    def sliderCps = TradeSession.onUI(Seq(o.manualScaleSliderBox.scaleSlider.cp.code, o.autoScaleSliderBox.scaleSlider.cp.code))
    // Both sliders start on pair 1, whatever pair the chart itself shows.
    assertEquals(Seq(1, 1), sliderCps)
    // the pair changed in the pane's settings popup
    TradeSession.onUI {
      val info = c.technicalList.getTechnicalInfo(TechnicalKind.OTHER_CP_OSC)
      info.params(0).cpCode = Some(2)
      // The settings event is what makes the pane take the edited pair; the sliders are checked
      // after it.
      o.technicalInfoView.fireEvent(new ui.Event('onChangeTechnicalSetting, o.technicalInfoView, info))
    }
    assertEquals(Seq(2, 2), sliderCps)
  }

  @Test def theGearOkKeepsSessionsAndEventsOn(): Unit = {
    val c = chart(1)
    s.click(Content.windowConOf(c).get.base.gear)
    var gear: ui.Compo = null
    TradeSession.waitFor("the gear") {
      // The gear's popup is the one holding a SettingScreen somewhere inside it.
      gear = TradeSession.popupCompos().find(TradeSession.all(_).exists(_.isInstanceOf[assist.SettingScreen])).orNull
      gear != null
    }
    s.click(TradeSession.find(gear, 'ok))
    // All three sessions and all three importance levels are saved as on.
    assertEquals(Map("jpn" -> true, "ldn" -> true, "nyc" -> true), c.param("marketDraw"))
    assertEquals(Map("0" -> true, "1" -> true, "2" -> true), c.param("economicImportance"))
    assertTrue(c.settingModel.marketDraw.values.forall(identity) && c.settingModel.economicImportance.values.forall(identity))
  }
}
