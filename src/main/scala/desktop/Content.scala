package desktop

import scala.collection.mutable
import scala.reflect.ClassTag

import ui._
import util.{Json, Log}
import assist.SettingScreen

/**
 * Saved settings of one screen. The two extra getOrElse overloads serve the callers that read a
 * String setting with a String default (always a String back) and those that pass null (the raw
 * value back); every other call goes to HashMap's own getOrElse.
 */
class ParamMap extends mutable.HashMap[String, Any] {
  def getOrElse(key: String, default: String): String = get(key) match {
    case Some(s: String) => s
    case Some(null) | None => default
    case Some(v) => v.toString
  }
  def getOrElse(key: String, default: Null): Any = get(key).getOrElse(null)
}

/**
 * A screen hosted in a window: title, saved param and lifecycle
 * (Nothing -> onInit -> Active <-> Paused -> Disposed).
 */
trait Content extends Compo {
  import Content._

  def kind: String
  protected def sendCapturePrefix: String

  protected def onInit(): Unit
  protected def onResume(): Unit
  protected def onPause(): Unit
  protected def onDispose(): Unit
  protected def onParamApplied(paStatus: Int): Unit
  protected def onSaveParam(): Unit
  protected def getSettingScreen(): SettingScreen
  protected def makeTemplateComment(p: Map[String, Any]): String = ""
  def getExtendButton(): Compo = null

  val param = new ParamMap
  def getParam: mutable.HashMap[String, Any] = param
  def thisContent: Content = this

  private var _title = ""
  def title: String = _title
  def changeTitle(t: String): Unit = {
    _title = t
    windowConOf(this).foreach(_.updateTitle())
  }

  private var _status: Status = Status.Nothing
  def status: Status = _status

  /** True when the screen could not be built; the registry marks such screens. */
  var isErrorContent = false

  def setParamAsJson(json: String, defaults: Map[String, Any] = Map.empty): Unit = {
    param.clear()
    param ++= defaults
    Json.safeUnmarshal[collection.Map[String, Any]](if (json == null) "{}" else json).foreach(param ++= _)
  }

  def getSaveParamAsJSON(): String = {
    onSaveParam()
    Json.marshal(param)
  }

  protected def tryCast[T: ClassTag](a: Any): Option[T] = a match {
    case t: T => Some(t)
    case _ => None
  }

  // Public wrappers the desktop drives the lifecycle through.
  final def doInit(): Unit = if (_status == Status.Nothing) {
    _status = Status.Paused
    onInit()
  }
  final def doResume(): Unit = if (_status != Status.Active && _status != Status.Disposed) {
    doInit()
    _status = Status.Active
    onResume()
  }
  final def doPause(): Unit = if (_status == Status.Active) {
    _status = Status.Paused
    onPause()
  }
  final def doDispose(): Unit = if (_status != Status.Disposed) {
    doPause()
    _status = Status.Disposed
    onDispose()
  }
  final def applyParam(paStatus: Int): Unit = onParamApplied(paStatus)
  final def settingScreen: SettingScreen = getSettingScreen()
  final def capturePrefix: String = sendCapturePrefix
  final def templateComment(p: Map[String, Any]): String = makeTemplateComment(p)
}

object Content extends Log {
  final val PA_INIT = 0
  final val PA_CLOSING_GEAR = 1
  final val PA_TEMPLATE = 2

  sealed abstract class Status(val name: String)
  object Status {
    case object Nothing extends Status("Nothing")
    case object Active extends Status("Active")
    case object Paused extends Status("Paused")
    case object Disposed extends Status("Disposed")
  }

  /** A settings screen whose footer already has the OK button. */
  def createBaseSetting(): SettingScreen = {
    val s = new SettingScreen
    s.footer.addItemC2('ok, "OK")
    s
  }

  def createEmptySetting(): SettingScreen = createBaseSetting()

  /** Fits the window that hosts c to the content's size (called from the content's layout). */
  def revalidateScrollArea(c: Compo): Unit = windowConOf(c) match {
    case Some(w) => w.updateContentFitMode()
    case None => if (c.parent != null) c.parent.revalidate()
  }

  /** The controller of the window whose tree holds c. */
  def windowConOf(c: Compo): Option[WindowCon] = {
    var p = c
    while (p != null) {
      p match {
        case d: DividedLayout => return Option(d.winCon)
        case _ => p = p.parent
      }
    }
    None
  }
}

/** Told when the global option settings (AppSetting) change. */
trait OptionSettingListener extends Content {
  protected def onChangeOptionSettings(): Unit
  final def fireChangeOptionSettings(): Unit = onChangeOptionSettings()
}

/** The window takes the size of fitSize and is not resized by the user. */
trait FitModeContent extends Compo {
  def fitSize: (Int, Int)
}

/** Per-window zoom from param("windowScale"): t "0" = the common scale, otherwise s percent. */
trait ScalableWindowContent extends Content {
  def applyWindowScale(): Unit = {
    val m = param.get("windowScale") match {
      case Some(m: collection.Map[String, Any] @unchecked) => m
      case _ => Map.empty[String, Any]
    }
    val pc = if (m.getOrElse("t", "0").toString == "0" || tool == null) {
      if (tool == null) 100 else tool.appSetting.getWindowScale
    } else m.getOrElse("s", 100) match {
      case i: Int => i
      case d: Double => d.toInt
      case s => s.toString.toIntOption.getOrElse(100)
    }
    Content.windowConOf(this).foreach(_.setScale(pc / 100.0))
  }
}

/** param("closeAutoSave") is "save", "noSave" or "confirm": what the layout save at exit does with the window. */
trait AutoSavableOnClose extends Content {
  def enableAutoSave: Boolean = true
}

/** A screen that can be opened in analyze mode from the click-log analyzer. */
trait AnalyzeMousePosContent extends Content

trait EmptySettinger extends Content {
  protected def getSettingScreen(): SettingScreen = Content.createEmptySetting()
}

/** No gear. */
trait NoSettinger extends Content {
  protected def getSettingScreen(): SettingScreen = null
  protected def sendCapturePrefix: String = ""
}
