package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import ui.{Compo, SwingPanel, TextInput, UI}

/** Account transfer through its input and confirm dialogs, to the CFD account and back; the PIN mail. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AmountTransferTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  private def all(c: Compo): Iterator[Compo] = Iterator(c) ++ c.children.iterator.flatMap(all)
  private def dialog(title: String): Compo = {
    var d: javax.swing.JDialog = null
    TradeSession.waitFor(title) {
      d = java.awt.Window.getWindows.collectFirst { case w: javax.swing.JDialog if w.isVisible && w.getTitle == title => w }.orNull
      d != null
    }
    d.getContentPane.getComponent(0).asInstanceOf[SwingPanel].rootCompo
  }
  private def button(box: Compo, id: Symbol): Compo = all(box).find(_.id == id).get

  /** Transfers n yen of the given kind (the input dialog's type list) through both dialogs. */
  private def transfer(kind: raptor.RCashFlowType, n: Long): Unit = {
    var done = false
    UI.runOnUI(AmountTransferInputDialog.show(s.tool, { done = true }))
    val in = dialog("口座振替")
    TradeSession.waitFor("the amounts")(button(in, 'confirm).isEnabled)
    TradeSession.onUI {
      all(in).collectFirst { case c: AmountTransferInputDialog#TypeSelect => c }.get.selectedType = kind
      all(in).collectFirst { case t: TextInput => t }.get.text = n.toString
    }
    s.click(button(in, 'confirm))
    val confirm = dialog("口座振替確認")
    TradeSession.waitFor("the confirmation")(button(confirm, 'execute).isEnabled)
    s.click(button(confirm, 'execute))
    TradeSession.waitFor("both dialogs to close and the history refresh")(done)
  }

  @Test def moneyGoesToTheCfdAccountAndBack(): Unit = {
    val cash = s.account.cash
    val cfd = stubs.server.AccountApi.of(s.account).secCfd
    transfer(raptor.RCashFlowType.TRANSFER_FX_TO_SECCFD, 30000)
    assertEquals(cash - 30000, s.account.cash)
    assertEquals(cfd + 30000, stubs.server.AccountApi.of(s.account).secCfd)
    transfer(raptor.RCashFlowType.RECEIPT_FX_FROM_SECCFD, 30000)
    assertEquals(cash, s.account.cash)
    assertEquals(cfd, stubs.server.AccountApi.of(s.account).secCfd)
  }

  @Test def thePinIsMailedAndAcceptedOnce(): Unit = {
    assertNull(TradeSession.await(CashFlowPayConfirm.sendPinReqest(s.tool)))
    val pin = stubs.server.AccountApi.of(s.account).pin
    assertEquals(6, pin.length)
    s.raptor.passwordInfoDto += "requireWithdrawalPasswordSetting" -> "1"
    assertTrue(TradeSession.await(CashFlowPayConfirm.sendCashFlowExecute(s.tool, "10000", "1234", pin)).isInstanceOf[String])
    assertEquals("", stubs.server.AccountApi.of(s.account).pin)
  }
}
