/*
 * Holds one snapshot of account margin and balance figures, fetched from a server service and kept
 * in two copies: one read on the raptor looper and one for the UI thread. start moves the DB out
 * of NotReady and triggers the first update. update fetches the account on the looper, builds an
 * Account from the response map, stores the looper copy, then publishes the UI copy and fires
 * onChangeAccount to listeners registered through on. Calls to update made while a fetch is in
 * flight are only counted and collapse into a single follow-up fetch. A failed fetch reports a
 * fatal error and leaves state open for a fresh update.
 */
package raptor
import util.Log
import ui.UI
import ui.EventDispatcher
import ui.Event
import ui.ListenerHandler

class AccountDB(val raptor: Raptor) extends DB with Log {
  private[raptor] var accountForLooper: Account = _
  var accoutForUi: Account = _;
  var isReadyForUI = false;
  private val eventDispatcherForUi = new EventDispatcher()
  /**
   * Takes "" when idle, "updating" while a fetch runs and "failed" after an error; update starts a
   * fetch only in the "" and "failed" states.
   */
  private var state: String = ""

  /**
   * Counts update calls blocked during a fetch; any positive count triggers exactly one more
   * update, so five blocked calls still cause only one extra fetch.
   */
  private var countOfReq = 0

  logTitle = "AccountDB"
  final def on(eventName: Symbol)(f: (Event) => Unit): ListenerHandler = {
    return eventDispatcherForUi.on(eventName)(f);
  }
  def dispose(): Unit = {
    //nothing
  }
  private[raptor] def start(): Unit = {
    // Only the first call from NotReady does anything; later calls see Initializing or a later
    // status and return.
    if (status == DBStatus.NotReady) {
      status = DBStatus.Initializing
      this.update()
    }
  }
  protected[raptor] def update(): Unit = {
    // Reads and writes of state and countOfReq happen only inside raptorLooper.run blocks,
    // including the reset below.
    raptor.raptorLooper.run { () =>
      if (state != "" && state != "failed") {
        //すでに更新処理中の場合、投げっぱなしにする
        countOfReq += 1
        dev(s"update was blocked because is updating : countOfReq=${countOfReq}")
      } else {
        countOfReq = 0;
        state = "updating"
        // Filled by the response handler and read in then; it stays null if that handler never
        // assigns it.
        var temp: Account = null;

        dev("start to update")
        raptor.pull(new Web.Request("/condor-server-ws/services/accountReferenceService/getAccountInfo",
          Map("sessionId" -> raptor.userInfoDto("sessionId")),
          res => {
            // Type arguments are erased, so this cast checks only that the value is a Map, not its
            // key or value types.
            val src = res("accountMarginInfoDto").asInstanceOf[Map[String, String]]
            val builder = new RValueBuilder(raptor, src)
            temp = new Account(
              receivedMargin = builder.getAsInt("receivedMargin"),
              cashAmount = builder.getAsInt("cashAmount"),
              paymentScheduledAmount = builder.getAsInt("paymentScheduledAmount"),
              positionProfitLoss = builder.getAsInt("positionProfitLoss"),
              openSwapProfitLoss = builder.getAsInt("openSwapProfitLoss"),
              orderRequiredMargin = builder.getAsInt("orderRequiredMargin"),
              onOrderRequirdMargin = builder.getAsInt("onOrderRequirdMargin"),
              orderCapacity = builder.getAsInt("orderCapacity"),
              paymentPossibleAmount = builder.getAsInt("paymentPossibleAmount"),
              alarmBaseAmount = builder.getAsInt("alarmBaseAmount"),
              lossCutBaseAmount = builder.getAsInt("lossCutBaseAmount"),
              marginCallAmount = builder.getAsInt("marginCallAmount"),
              appropriationAmount = builder.getAsInt("appropriationAmount"),
              insufficientAmount = builder.getAsInt("insufficientAmount"),
              upperBaseAmount = builder.getAsInt("upperBaseAmount"),
              lowerBaseAmount = builder.getAsInt("lowerBaseAmount"),
              marginMaintenanceRatio = builder.getAsDecimal("marginMaintenanceRatio"),
              nowLeverage = builder.getAsDecimal("nowLeverage"),
              autoSettlementFlg = builder.getAsString("autoSettlementFlg"),
              autoSettlementCriterion = builder.getAsString("autoSettlementCriterion"),
              orderDeleteFlg = builder.getAsString("orderDeleteFlg"),
              timeAutoSettlementFlg = builder.getAsString("timeAutoSettlementFlg"),
              specifiedSettlementDate = builder.getAsString("specifiedSettlementDate"),
              specifiedSettlementTime = builder.getAsString("specifiedSettlementTime"),
              timeOrderDeleteFlg = builder.getAsString("timeOrderDeleteFlg"),
              includeLockPositionFlg = builder.getAsString("includeLockPositionFlg"))
          },
          retryTimes = 3)).`then` { res =>
            // The looper copy and the Active status are set before the UI post, so looper code
            // sees the new account no later than the UI does.
            accountForLooper = temp
            status = DBStatus.Active
            UI.runOnUI {
              // State is cleared on the looper, posted from here. Update calls that arrive before
              // this runs are still counted and get replayed below.
              accoutForUi = temp
              isReadyForUI = true
              eventDispatcherForUi.dispatch(new Event('onChangeAccount, null, temp))
              // Clearing state and replaying waits until the UI copy is published, so a replayed
              // fetch cannot overtake this one on the UI side.
              raptor.raptorLooper.run { () =>
                state = ""
                // requests blocked while updating trigger one more update
                if(countOfReq>0){
                  this.update()
                }
              }
            }
        }.error { e =>
          // "failed" lets the next update call start a fresh fetch; counted requests are not
          // replayed here and countOfReq is reset when that next fetch begins.
          state = "failed"
          //TODO リトライすべき
          raptor.fatalError(new Event('onNeverInitialize, null, "Account"))
          err("Retry was failed completly", e)
        }
      }
    }
  }

}
/**
 * Immutable holder; each field is filled from the response key with the same name.
 */
class Account(
  val receivedMargin: RInt,
  val cashAmount: RInt,
  val paymentScheduledAmount: RInt,
  val positionProfitLoss: RInt,
  val openSwapProfitLoss: RInt,
  val orderRequiredMargin: RInt,
  val onOrderRequirdMargin: RInt,
  val orderCapacity: RInt,
  val paymentPossibleAmount: RInt,
  val alarmBaseAmount: RInt,
  val lossCutBaseAmount: RInt,
  val marginCallAmount: RInt,
  val appropriationAmount: RInt,
  val insufficientAmount: RInt,
  val upperBaseAmount: RInt,
  val lowerBaseAmount: RInt,
  val marginMaintenanceRatio: RDecimal,
  val nowLeverage: RDecimal,
  val autoSettlementFlg: String,
  val autoSettlementCriterion: String,
  val orderDeleteFlg: String,
  val timeAutoSettlementFlg: String,
  val specifiedSettlementDate: String,
  val specifiedSettlementTime: String,
  val timeOrderDeleteFlg: String,
  val includeLockPositionFlg: String)
