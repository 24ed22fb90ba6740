package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import app.ColorTheme
import desktop.Content

/** The clock: the time-only and the date-and-time formats, and a chosen design over the theme's preset. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClockViewTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  @Test def formatAndDesignFollowTheSettings(): Unit = {
    val c = s.open("clock").content.asInstanceOf[ClockView]
    assertEquals(("1", 170), (c.displaytype, c.onMeasure()._1))
    val theme = ColorTheme.getActiveThemeCode()
    val preset = c.designModel.text
    TradeSession.onUI {
      c.param("displaytype") = "2"
      c.param("design") = Map(theme -> Map("bg" -> "#C0FFE0"))
      c.applyParam(Content.PA_CLOSING_GEAR)
    }
    assertEquals(("2", 280), (c.displaytype, c.onMeasure()._1))
    // the chosen background, and the theme's text colour kept where nothing was chosen
    assertEquals(("#C0FFE0", preset), (c.designModel.bg, c.designModel.text))
    assertEquals(Some("#C0FFE0"), c.param("design").asInstanceOf[Map[String, Map[String, String]]](theme).get("bg"))
  }
}
