package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import raptor.RInt
import ui.{Event, UI}

/** Closing part of a position from the close order window, and its close-lot rule. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CloseOrderTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  /** A 5 lot buy position opened at market from the order window. */
  private def openPosition(): String = s.openBuy(5)

  private def closeWindow(id: String): CloseOrder = {
    val c = s.open("closeorder", s"""{"target":{"position":["$id"]}}""").content.asInstanceOf[CloseOrder]
    TradeSession.waitFor("the position row")(c.model.getByID(id).isDefined)
    c
  }

  private def setCloseLot(c: CloseOrder, id: String, lot: Int): Unit = TradeSession.onUI {
    c.model.getByID(id).get.asInstanceOf[KessaiLotRow].kessaiLot = RInt(lot)
    c.posQModel.update()
  }

  @Test def partOfAPositionIsClosedAtMarket(): Unit = {
    val id = openPosition()
    val c = closeWindow(id)
    setCloseLot(c, id, 2)
    assertTrue(c.posQModel.isAvailable)
    TradeSession.onUI { c.inputForm.changeTab('nari); c.inputForm.orderBtnBar.setNoConfirm(true) }
    s.click(c.inputForm.orderBtnBar.get('sendOrder).get)
    TradeSession.waitFor("3 lots left")(s.account.positions.get(id).exists(_.qty == 3))
    TradeSession.waitFor("the position DB to follow")(s.raptor.positionDB.posMapForUI.get(id).exists(_.positionQty.asInt == 3))
  }

  @Test def aCloseLotAboveThePositionIsNotOrderable(): Unit = {
    val id = openPosition()
    val c = closeWindow(id)
    // the position's own update may still arrive and rebuild the row: retry until it has settled
    TradeSession.waitFor("5 lots orderable") { setCloseLot(c, id, 5); c.posQModel.isAvailable }
    assertEquals(5L, c.posQModel.sumLot)
    setCloseLot(c, id, 6)
    assertFalse(c.posQModel.isAvailable)
  }

  @Test def closeAllAfterItsConfirmClosesEveryPosition(): Unit = {
    openPosition(); openPosition()
    val w = s.open("allkessai").content.asInstanceOf[AllKessai]
    TradeSession.waitFor("the confirm button")(w.orderBtnBar.get('confirmOrder).exists(_.isEnabled))
    // the confirm dialog is modal: the click goes to the UI thread without waiting for it
    val confirm = TradeSession.find(w.orderBtnBar, 'confirmOrder)
    UI.runOnUI(confirm.fireEvent(new Event('click, confirm)))
    val send = TradeSession.find(TradeSession.dialog("全決済注文確認"), 'way1)
    val click = new java.awt.event.MouseEvent(new java.awt.Canvas, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false)
    TradeSession.onUI(send.fireEvent(new Event('click, send, new ui.MouseEvent(click, 1.0))))
    TradeSession.waitFor("no positions at the stand-in")(s.account.positions.isEmpty)
    TradeSession.waitFor("no positions in the client")(s.raptor.positionDB.posMapForUI.isEmpty)
  }
}
