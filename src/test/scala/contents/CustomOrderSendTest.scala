package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import assist.{GroupingSyncCompo, SyncGroup, SyncGroupContent}
import ui.Event

/** The custom quick order: a rate panel click sends a streaming order, the shared lock stops a double send,
  * and the pair follows within a sync group. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CustomOrderSendTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  private def window(param: String = "{}"): CustomOrder = {
    val w = s.open("customorder", param).content.asInstanceOf[CustomOrder]
    TradeSession.waitFor("a rate")(w.ratePanel.rateOpt.isDefined)
    w
  }
  private def positions = s.account.positions.keySet.toSet

  @Test def askClickBuysAndASecondClickWhileLockedSendsNothing(): Unit = {
    val w = window()
    TradeSession.waitFor("the lock released by earlier tests")(!w.locker.isLock)
    TradeSession.onUI { // hedged, so not offset against another test's sell
      w.straddleSelector.straddle = raptor.RStraddle.ARI
      w.straddleSelector.fireEvent(new Event('onToggle, w.straddleSelector, true))
    }
    val before = positions
    // two clicks before the answer comes: the first takes the shared lock, the second is refused
    TradeSession.onUI { w.ratePanel.askBtn.fireEvent(new Event('click, w.ratePanel.askBtn)); w.ratePanel.askBtn.fireEvent(new Event('click, w.ratePanel.askBtn)) }
    TradeSession.waitFor("the new position")((positions -- before).nonEmpty)
    TradeSession.waitFor("the lock released")(!w.locker.isLock)
    Thread.sleep(500)
    val added = (positions -- before).toSeq.map(s.account.positions)
    assertEquals(1, added.size)
    assertEquals((1, w.cp.code), (added.head.side, added.head.pair.code))
    assertTrue(w.ratePanel.askBtn.isEnabled)
    // a lock held elsewhere (another panel sending) disables the buttons of this one
    TradeSession.onUI(w.locker.lock())
    assertFalse(w.ratePanel.bidBtn.isEnabled)
    TradeSession.onUI(w.ratePanel.bidBtn.fireEvent(new Event('click, w.ratePanel.bidBtn)))
    Thread.sleep(500)
    assertEquals(positions, before ++ added.map(_.id))
    TradeSession.onUI(w.locker.unlock())
  }

  @Test def theGearsRateDesignColoursTheRatePanelAndIsKeptInTheParam(): Unit = {
    val wc = s.open("customorder")
    val w = wc.content.asInstanceOf[CustomOrder]
    s.click(wc.base.gear)
    var gear: ui.Compo = null
    TradeSession.waitFor("the gear") {
      gear = TradeSession.popupCompos().find(TradeSession.all(_).exists(_.isInstanceOf[RateDesignSetting.DesignRow])).orNull
      gear != null
    }
    s.click(TradeSession.all(gear).collectFirst { case r: RateDesignSetting.DesignRow => r.link }.get)
    val d = TradeSession.dialog("デザインの設定")
    val blue = new java.awt.Color(0x12, 0x34, 0x56)
    TradeSession.onUI {
      val ed = TradeSession.all(d).collectFirst { case e: RateDesignSetting => e }.get
      ed.bgColor.colorBtn.setColor(blue)
      ed.bgColor.single.setCheck()
    }
    assertEquals(blue, w.ratePanel.background, "the dialog's change shows at once")
    s.click(TradeSession.find(d, 'close))
    s.click(TradeSession.find(gear, 'ok))
    assertEquals(blue, w.ratePanel.background)
    // kept in the screen's param: a window opened from it paints the same
    val again = s.open("customorder", TradeSession.onUI(w.getSaveParamAsJSON())).content.asInstanceOf[CustomOrder]
    assertEquals(blue, again.ratePanel.background)
  }

  @Test def aPairChangeIsFollowedInTheSameGroupOnly(): Unit = {
    val grouped = """{"useGrouping":"on","cpGroup":"2","cp":1}"""
    val a = window(grouped)
    val b = window(grouped)
    val c = window("""{"useGrouping":"on","cpGroup":"3","cp":1}""")
    val other = s.raptor.enableCpList.find(_ != a.cp).get
    TradeSession.onUI {
      a.cp = other
      GroupingSyncCompo.fireChangeEventToGroup(a, SyncGroupContent.CP(other, a.cpGroup))
    }
    assertEquals(other, b.cp)
    assertNotEquals(other, c.cp)
    // joining group 2 takes the group's pair
    TradeSession.onUI(c.fireEvent(new Event('onChangeCpGroup, c, "2")))
    assertEquals((SyncGroup.getByCode("2").get, other), (c.cpGroup, c.cp))
  }
}
