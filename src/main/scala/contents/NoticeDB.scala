/*
 * Fetches notice headlines from two server services, one for all members and one for the logged-in
 * customer, merges them newest first, caches the result and dispatches UI events; it also fetches
 * the detail text of a single notice. start fetches once immediately and then repeats on a UI
 * timer, and dispose stops that timer and clears listeners. The personal request is issued only
 * inside the member-all success callback, so both must succeed before the cache changes.
 * NoticeHeadLine's two cases turn an InformationDto into a date, a sender label and a title.
 */
package contents

import javax.swing.Timer
import raptor.{RDateTime, RInt, Raptor, RValueBuilder, Web}
import raptor.Web.PostError
import ui._
import util.Log

/**
 * raptor is a by-name parameter, so each use re-evaluates it and every request reads whatever
 * Raptor it yields at that moment.
 */
class NoticeDB(raptor: => Raptor) extends Log {

  /**
   * Stays None until the first combined fetch succeeds; the None versus Some distinction keeps
   * that first load from raising 'receiveNew.
   */
  private var cache: Option[Seq[NoticeHeadLine]] = None

  private val eventDispatcherForUI = new EventDispatcher

  protected def on(eventName: Symbol)(listener: Event => Unit): ListenerHandler = eventDispatcherForUI.on(eventName)(listener)

  private var updateNoticesTimer: Option[Timer] = None

  def start(): Unit = {
    updateNoticesForUI()
    // refresh every 5 minutes
    updateNoticesTimer = Some(UI.repeat(300000)(_ => {
      updateNoticesForUI()
    }))
  }

  def dispose(): Unit = {
    updateNoticesTimer foreach(_.stop())
    eventDispatcherForUI.clear()
  }

  /**
   * Hands over the current cache on the UI thread, which is None if no fetch has completed yet.
   */
  def allHeadLines(onReceive: Option[Seq[NoticeHeadLine]] => Unit): Unit = UI.runOnUI {
    onReceive(cache)
  }

  def updateNoticesForUI(): Unit = {

    requestHeadLineForMemberAll { memberAll =>
      requestHeadLineForPersonal { personal =>
        // Sorts newest first, so notices dated 10:00 and 12:00 come out as 12:00 then 10:00.
        val notices = (memberAll ++ personal).sortWith(_.date > _.date)
        cache match {
          case Some(cachedNotices) =>
            // Uses case-class equality, so cached [A, B] and fetched [A, B, C] raises 'receiveNew,
            // while fetched [A] alone does not, because removals never count as new.
            if(notices.exists(!cachedNotices.contains(_)))
              UI.runOnUI {
                eventDispatcherForUI.dispatch(new Event('receiveNew, null))
              }
          case _ =>
        }
        cache = Some(notices)
        // 'update is dispatched on every successful round, even when nothing changed, with the
        // sorted list as its payload.
        UI.runOnUI {
          eventDispatcherForUI.dispatch(new Event('update, null, notices))
        }
      }
    }

  }

  private def requestHeadLineForMemberAll(onReceive: Seq[NoticeHeadLine.ForMemberAll] => Unit): Unit = {

    // Filled in by the request callback and read by the then handler, which relies on the callback
    // having run first.
    var tmp: Seq[NoticeHeadLine.ForMemberAll] = null

    raptor.pull(new Web.Request(
      service = "/condor-server-ws/services/informationSearchService/searchInformation",
      param = Map("sessionId" -> raptor.userInfoDto("sessionId")),
      callback = (result: Map[String, Any]) => {
        val builder = new RValueBuilder(raptor); import builder._
        tmp = result("informationDtos").asInstanceOf[Seq[Map[String, String]]].map{ src =>
          // One builder is reused, and pointing its src at each row makes the getAs calls read
          // that row.
          builder.src = src
          NoticeHeadLine.ForMemberAll(InformationDto(
            informationId = getAsString("informationId"),
            displayStartDateTime = getAsDateTime("displayStartDateTime"),
            headLine = getAsString("headLine"),
            channel = getAsInt("channel")
          ))
        }
      }
    )).`then` { _ =>
      onReceive(tmp)
    }.error{
      // Failure is only logged and onReceive is never called, so a failed member-all request also
      // skips the personal request and leaves the cache and listeners untouched for that round.
      x => err("Failed to get notice headlines for member all", x)
    }

  }

  private def requestHeadLineForPersonal(onReceive: Seq[NoticeHeadLine.ForPersonal] => Unit): Unit = {

    var tmp: Seq[NoticeHeadLine.ForPersonal] = null

    // Read once per fetch and copied into every personal headline as its sender label.
    val customerName = raptor.userInfoDto("customerName").asInstanceOf[String]

    raptor.pull(new Web.Request(
      service = "/condor-server-ws/services/customerInformationSearchService/searchInformation",
      param = Map("sessionId" -> raptor.userInfoDto("sessionId")),
      callback = (result: Map[String, Any]) => {
        val builder = new RValueBuilder(raptor); import builder._
        tmp = result("informationDtos").asInstanceOf[Seq[Map[String, String]]].map{ src =>
          builder.src = src
          NoticeHeadLine.ForPersonal(InformationDto(
            informationId = getAsString("informationId"),
            displayStartDateTime = getAsDateTime("displayStartDateTime"),
            headLine = getAsString("headLine"),
            channel = getAsInt("channel")
          ), customerName = customerName)
        }
      }
    )).`then` { _ =>
      onReceive(tmp)
    }.error{
      x => err("Failed to get notice headlines for personal", x)
    }

  }

  /**
   * Picks the detail service that matches the headline's case, the two cases covering every
   * NoticeHeadLine since the trait is sealed.
   */
  def detailOf(notice: NoticeHeadLine, onReceive: String => Unit, onError: Web.PostError => Unit): Unit = {

    notice match {
      case n: NoticeHeadLine.ForPersonal =>
        requestDetailForPersonal(
          informationId = n.informationDto.informationId,
          onReceive = onReceive,
          onError = onError
        )
      case n: NoticeHeadLine.ForMemberAll =>
        requestDetailForMemberAll(
          informationId = n.informationDto.informationId,
          onReceive = onReceive,
          onError = onError
        )

    }

  }

  private def requestDetailForMemberAll(informationId: String, onReceive: String => Unit, onError: PostError => Unit): Unit = {

    var tmp: String = null

    raptor.pull(new Web.Request(
      service = "/condor-server-ws/services/informationDetailService/getInformationDetail",
      param = Map(
        "informationId" -> informationId,
        "informationDataType" -> InformationDataType.Tagged.code,
        "sessionId" -> raptor.userInfoDto("sessionId")
      ),
      callback = (result: Map[String, Any]) => {

        tmp = result("informationContent").asInstanceOf[String]

      }
    )).`then` { _ =>
      UI.runOnUI {
        onReceive(tmp)
      }
    }.error{
      // Only PostError reaches the caller's onError, on the UI thread; any other failure is just
      // logged and the caller hears nothing.
      case e: PostError => UI.runOnUI {
        onError(e)
      }
      case x => err("Failed to get notice detail for member all", x)
    }

  }

  private def requestDetailForPersonal(informationId: String, onReceive: String => Unit, onError: PostError => Unit): Unit = {

    var tmp: String = null

    raptor.pull(new Web.Request(
      service = "/condor-server-ws/services/customerInformationDetailService/getInformationDetail",
      param = Map(
        "informationId" -> informationId,
        "informationDataType" -> InformationDataType.Tagged.code,
        "sessionId" -> raptor.userInfoDto("sessionId")
      ),
      callback = (result: Map[String, Any]) => {

        tmp = result("informationContent").asInstanceOf[String]

      }
    )).`then` { _ =>
      UI.runOnUI {
        onReceive(tmp)
      }
    }.error{
      // Same split as the member-all detail: PostError goes to the caller, anything else is only
      // logged.
      case e: PostError => UI.runOnUI {
        onError(e)
      }
      case x => err("Failed to get notice detail for personal", x)
    }

  }

  /**
   * Each registration returns its ListenerHandler, and dispose clears every listener at once.
   */
  def onReceiveNew(f: Event => Unit): ListenerHandler = eventDispatcherForUI.on('receiveNew)(f)
  def onUpdate(f: Event => Unit): ListenerHandler = eventDispatcherForUI.on('update)(f)

}

sealed trait NoticeHeadLine {
  val date: RDateTime
  val from: String
  val title: String
}

object NoticeHeadLine {
  case class ForMemberAll(informationDto: InformationDto) extends NoticeHeadLine {
    val date = informationDto.displayStartDateTime
    val from = "会員の皆様"
    val title = informationDto.headLine
  }
  case class ForPersonal(informationDto: InformationDto, customerName: String) extends NoticeHeadLine {
    val date = informationDto.displayStartDateTime
    val from = s"${customerName} 様"
    val title = informationDto.headLine
  }
}

case class InformationDto(informationId: String, displayStartDateTime: RDateTime, headLine: String, channel: RInt)

/**
 * code is the value sent as informationDataType; both detail requests send Tagged, "1".
 */
sealed abstract class InformationDataType(val code: String)
object InformationDataType {
  case object Untagged extends InformationDataType("0")
  case object Tagged extends InformationDataType("1")
}
