/*
 * Moves money to the CFD account and back through the transfer dialogs, then checks both balances.
 * transfer opens the input dialog and fills it in on the UI thread. It then clicks confirm and
 * execute, and waits for the completion callback.
 */
package contents

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import ui.{Compo, TextInput, UI}

/** Account transfer through its input and confirm dialogs, to the CFD account and back. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AmountTransferTest {
  var s: TradeSession = _
  @BeforeAll def login(): Unit = s = new TradeSession
  @AfterAll def logout(): Unit = s.close()

  /** Transfers n yen of the given kind (the input dialog's type list) through both dialogs. */
  private def transfer(kind: raptor.RCashFlowType, n: Long): Unit = {
    var done = false
    // runOnUI is used because the test must go on while the dialog is open. The callback passed to
    // show sets done, which the test waits on at the end.
    UI.runOnUI(AmountTransferInputDialog.show(s.tool, { done = true }))
    val in = TradeSession.dialog("口座振替")
    // Values are set only once the confirm button is enabled, so that loading does not overwrite
    // them.
    TradeSession.waitFor("the amounts")(TradeSession.find(in, 'confirm).isEnabled)
    TradeSession.onUI {
      // The type and amount controls are changed on the UI thread.
      TradeSession.all(in).collectFirst { case c: AmountTransferInputDialog#TypeSelect => c }.get.selectedType = kind
      TradeSession.all(in).collectFirst { case t: TextInput => t }.get.text = n.toString
    }
    s.click(TradeSession.find(in, 'confirm))
    val confirm = TradeSession.dialog("口座振替確認")
    TradeSession.waitFor("the confirmation")(TradeSession.find(confirm, 'execute).isEnabled)
    s.click(TradeSession.find(confirm, 'execute))
    TradeSession.waitFor("both dialogs to close and the history refresh")(done)
  }

  @Test def moneyGoesToTheCfdAccountAndBack(): Unit = {
    // The balances are read before the first transfer, so the return transfer can be checked
    // against the starting values.
    val cash = s.account.cash
    val cfd = stubs.server.AccountApi.of(s.account).secCfd
    transfer(raptor.RCashFlowType.TRANSFER_FX_TO_SECCFD, 30000)
    assertEquals(cash - 30000, s.account.cash)
    assertEquals(cfd + 30000, stubs.server.AccountApi.of(s.account).secCfd)
    transfer(raptor.RCashFlowType.RECEIPT_FX_FROM_SECCFD, 30000)
    assertEquals(cash, s.account.cash)
    assertEquals(cfd, stubs.server.AccountApi.of(s.account).secCfd)
  }
}
