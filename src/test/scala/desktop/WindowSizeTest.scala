package desktop

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import contents.TradeSession

/** A window takes its screen's measured size, a screen that measures none the default size; new windows cascade. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WindowSizeTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  private def screenSize(w: WindowCon): (Int, Int) = {
    TradeSession.waitFor("the window's layout")(TradeSession.onUI(w.con.client.w > 0))
    TradeSession.onUI((w.con.client.w, w.con.client.h))
  }

  @Test def windowSizeFollowsTheScreen(): Unit = {
    val log = s.open("log")
    val close = s.open("closeorder")
    assertEquals((400, 200), screenSize(log)) // LogScreen measures 400 x 200
    assertEquals(WindowCon.kindSizes("closeorder"), screenSize(close)) // CloseOrder measures (0, 0)
    assertEquals(WindowCon.defaultSize, screenSize(s.open("swaptransfer"))) // no onMeasure: Compo's (10, 10)
    val (a, b) = TradeSession.onUI((log.outerwin.getLocation, close.outerwin.getLocation))
    assertEquals((24, 24), (b.x - a.x, b.y - a.y))
  }
}
