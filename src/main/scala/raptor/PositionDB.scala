/*
 * Keeps open positions in two maps: posMapForLooper is changed only on the looper thread, and
 * posMapForUI is a copy that is only changed inside UI.runOnUI blocks. start fetches every
 * position from the server once, fills both maps and the currency-pair/side counter, and
 * dispatches 'onInit. Position messages arrive through dispatchORD; until status is Active they
 * are queued in cacheForInit, and afterwards processORD applies inserts, updates and deletes.
 * processORD then sends each change to UI listeners. posOtherMapForUI holds extra chart numbers
 * keyed by position id.
 */
package raptor

import scala.collection.mutable.HashMap
import util.Log
import ui.{EventDispatcher, Event}
import ui.UI
import ui.ListenerHandler
import scala.collection.mutable.ListBuffer

/**
 * ポジションを管理するクラス<br>
 * ※注意：アクセスするにはRaptorLooperに処理を任すこと<br>
 * 　　　　RaptorLooper以外にこのクラスを編集するロジックがあってはならない！
 */
class PositionDB(val raptor: Raptor) extends DB with Log {
  import DBStatus._

  logTitle = "PosDB"
  
  /**
   * ポジションを管理してるマップ(内部用) PositionID -> Position
   */
  private[raptor] val posMapForLooper = new HashMap[String, Position]
  
  /**
   * DBステータスがActiveではないとき、ここに保管して、Activeになったとき合成する
   */
  private[this] val cacheForInit = new ListBuffer[Map[String, Any]]

  /** UIで使用の初期化が終わったときに立つフラグ */
  var isReadyForUI = false
  
  /**
   * ポジションを管理してるマップ(UIスレッド用) PositionID -> Position
   */
  val posMapForUI = new HashMap[String, Position]
  
  /**
   * チャートの裏データ用
   */
  val posOtherMapForUI = HashMap.empty[String, PositionOther]
  /**
   * Drops chart entries whose id is no longer a positionId in posMapForUI, then returns an
   * immutable id -> value copy. For example, entries A and B with only A still held gives Map(A ->
   * value of A), and B is removed for good.
   */
  def getChartOtherData():Map[String, Double] = {
    //まず、DBに存在しないidを削除
    val deletedIds = posOtherMapForUI.keys.toSeq diff posMapForUI.map(_._2.positionId).toSeq
    deletedIds foreach (posOtherMapForUI.remove(_))
    //シンボルごとにデータ生成
    val symbolMap = HashMap.empty[String, Double]
    posOtherMapForUI.foreach(pair => symbolMap.put(pair._1, pair._2.pos))
    symbolMap.toMap
}
  /**
   * Each Double is wrapped in PositionOther and overwrites any entry with the same id. Ids that
   * are not in the argument keep their current entries.
   */
  def setChartOtherData(_config:Any):Unit = {
    val config = _config.asInstanceOf[Map[String, Double]]
    config.foreach(pair => posOtherMapForUI.put(pair._1, PositionOther(pair._2)))
  }
  
  
  /** UIスレッド/インスタンス[のみ]統合のイベンディスパッチャー */
  private val eventDispatcherForUi = new EventDispatcher

  /**
   * UIスレッド用のディスパッチャーにリスナーを登録する
   */
  final private def on(eventName: Symbol)(f: Event => Unit) = {
    // Listeners only receive events from eventDispatcherForUi, and this class dispatches to it
    // only from UI.runOnUI blocks.
    eventDispatcherForUi.on(eventName)(f)
  }

  /**
   * 初期化の完了とデータを保持しているかのイベントをUIスレッドで使用するのに使えるか
   * false:すでに初期化を終わっているので使えない。イベントのIFを一致にするためこの形に
   */
  final def onInitOnUI: ((Event) => Unit) => ListenerHandler = on('onInit)

  /**
   * ポジションが削除された時に発生するイベント
   */
  final def onRemoveOnUI(f: (Seq[Position]) => Unit): ListenerHandler = on('onRemove) {
    e => f(e.detail.asInstanceOf[Seq[Position]])
  }

  /**
   * ポジションが更新された時に発生するイベント
   */
  final def onPositionOnUI(f: (Position, Symbol, Position) => Unit): ListenerHandler = on('onPosition){
    // The detail is a (new, old) tuple, and old is null for an insert. The source is the fourth
    // Event argument, either 'onUpdate or 'onInsert.
    e => val (npos, oldpos) = e.detail.asInstanceOf[(Position, Position)]
    f(npos, e.source.asInstanceOf[Symbol], oldpos)
  }

  /**
   * Clears all maps, the cache and the listeners, but leaves status and isReadyForUI unchanged.
   */
  def dispose() {
    posMapForLooper.clear()
    posMapForUI.clear()
    posOtherMapForUI.clear()
    cacheForInit.clear()
    eventDispatcherForUi.clear()
  }

  /**
   * ポジションの初期化とORDの受信を開始するときに呼び出される
   * APIよりすべてのポジション情報を取得し、マップを生成する
   */
  private[raptor] def start() {
    // Runs only from NotReady, so a second call during or after initialization does nothing.
    if (status == NotReady) {
      //初期化開始
      status = Initializing
      // The callback assigns temp, and the then block reads it, so the callback has to finish
      // first.
      var temp: List[Position] = null
      //API呼び出し
      val url = "/condor-server-ws/services/positionSearchService/getPositionInfomationByCondition"
      val params = Map("sessionId" -> raptor.userInfoDto("sessionId"))
      //レスポンスからPositionを生成
      val callback = (res: Map[String, Any]) => {
        val srclist = res("positiontSearchDtos").asInstanceOf[Seq[Map[String, String]]]
        val builder = new RValueBuilder(raptor)
        temp = srclist.map { src =>
          builder.src = src
          val cp = builder.getAsCP("symbolCode")
          new Position(
            builder.getAsString("positionId"),
            builder.getAsInt("version"),
            cp,
            builder.getAsSide("side"),
            builder.getAsString("entryCiOrderId"),
            builder.getAsDateTime("execDateTime"),
            builder.getAsInt("positionQty"),
            builder.getAsInt("exitPossibleQty"),
            builder.getAsRate("execPrice", cp),
            builder.getAsInt("openSwapProfitLoss"),
            builder.getAsInt("positionLockStatus"))
        }.toList
      }
      // On success, queued messages are replayed in arrival order before status becomes Active.
      // After that, dispatchORD sends new messages straight to processORD.
      raptor.pull(new Web.Request(url, params, callback, retryTimes = 3)) `then` { res =>
        //Condorが生成したPositionのSeqをマップにする
        temp.foreach(p => posMapForLooper.put(p.positionId, p))
        //UIスレッドのマップ生成
        UI.runOnUI {
          temp.foreach(p => {
            posMapForUI.put(p.positionId, p)
            cpSetForUI.add(p.symbolCode, p.side)
          })
          isReadyForUI = true
          eventDispatcherForUi.dispatch(new Event('onInit, null, null))
        }
        //キャッシュがあれば合成
        if (cacheForInit.length > 0) {
          info(s"cacheForInitの合成 length=${cacheForInit.length}")
          cacheForInit.foreach(ord => processORD(ord))
          cacheForInit.clear()
        }
        status = Active
        info("position is initialized")
      } error { e =>
        // Only the success path changes status, so after a failure it stays Initializing, later
        // position messages keep being queued, and start will not run again.
        raptor.fatalError(new Event('onNeverInitialize, null, "Position"))
        err("position : Init Error!!", e)
      }
    }
  }
  /**
   * このポジションが持っている通貨ペアとサイドの一覧
   */
  val cpSetForUI = new CPSideCounter

  /**
   * ORDからPositionのデータソースが渡された(主に起動時)
   * LooperThreadでコールされる
   */
  private def processORD(ord: Map[String, Any]) {

    // Created on the first delete only. If it stays null, no 'onRemove event is sent.
    var removeList: ListBuffer[Position] = null

    //ポジションが含まれてなければ、なにもしない
    ord.get("pos").foreach{ posList =>
      posList.asInstanceOf[List[Map[String, String]]].iterator.foreach { src =>
        val pid = src("id")

        /**
         * ORD内のPositionのSrcからPositionを生成
         */
        def make(src: Map[String, String]): Position = {
          val builder = new RValueBuilder(raptor, src)
          val cp = builder.getAsCP("s")
          new Position(
            builder.getAsString("id"),
            builder.getAsInt("v"),
            cp,
            builder.getAsSide("bs"),
            builder.getAsString("oid"),
            builder.getAsDateTime("ed"),
            builder.getAsInt("q"),
            builder.getAsInt("epq"),
            builder.getAsRate("ep", cp),
            builder.getAsInt("op"),
            builder.getAsInt("pls"))
        }
        /**
         * 既存ポジション更新時の通知
         * @param pos 新しいDTO
         * @param old 古いDTO
         */
        def update(pos: Position, old: Position) {
          // Only the position map entry is replaced here; cpSetForUI is not changed by an update.
          posMapForLooper.put(pid, pos)
          UI.runOnUI {
            posMapForUI.put(pid, pos)
            eventDispatcherForUi.dispatch(new Event('onPosition, null, (pos, old), 'onUpdate))
            info("update position " + pid)
            //PL更新は無いので通知しない
          }
        }

        /**
         * 新規ポジション追加時の通知
         * @param pos 新しいDTO
         */
        def insert(pos: Position) {
          posMapForLooper.put(pid, pos)
          UI.runOnUI {
            //首都通貨ペア更新 Delta:+1
            cpSetForUI.add(pos.symbolCode, pos.side)
            posMapForUI.put(pid, pos)
            eventDispatcherForUi.dispatch(new Event('onPosition, null, (pos, null), 'onInsert))
            info("new position " + pid)
          }
        }

        // An empty version marks a deletion. A delete for an id that is not held is ignored.
        if (src("v") == "") {
          //消す
          posMapForLooper.remove(pid) match {
            case Some(pos) =>
              if (removeList == null) {
                removeList = ListBuffer.empty
              }
              removeList += pos
            case None => //deleteされたけど存在しないもので、そもそも無視で良い
          }
        } else {
          val pos = make(src)
          posMapForLooper.get(pid) match {
            case Some(nowpos) =>
              //更新 すべての項目が更新IDに付き禁止されているはずだが、念のためバージョンをチェックして新しいほうを優先
              if (nowpos.version <= pos.version) update(pos, nowpos)
            case None =>
              //新規
              insert(pos)
          }
        }
      }
    }
    //削除データを通知
    if (removeList != null) {
      // All deletes in one message go into a single UI block and a single 'onRemove event. That
      // block also drops the ids' chart data from posOtherMapForUI.
      UI.runOnUI {
        removeList.foreach(pos => {
          cpSetForUI.remove(pos.symbolCode, pos.side)
          posMapForUI.remove(pos.positionId)
          posOtherMapForUI.remove(pos.positionId)
        })
        eventDispatcherForUi.dispatch(new Event('onRemove, null, removeList.toSeq))
        info(s"delete position ${removeList.map(pos => pos.positionId).mkString(",")}")
      }
    }
  }

  /**
	 * ポジション情報を確認し、処理を振り分ける
	 */
  protected[raptor] def dispatchORD(data: Map[String, Any]) {
    // Both branches run on the looper, so the cache and posMapForLooper are only touched from that
    // thread.
    raptor.raptorLooper.run{ () =>
      dev("pos="+data("pos"))
      if (status == Active) {
        //通常処理
        processORD(data)
      } else {
        //キャッシュに格納
        cacheForInit.append(data)
        info("add position to cache")
      }
    }
  }

}

/**
 * Holds the fields of one position as built from the search response or a position message;
 * version decides which update wins.
 */
class Position(
  val positionId: String,
  val version: RInt,
  val symbolCode: CP,
  val side: RSide,
  val entryCiOrderId: String,
  val execDateTime: RDateTime,
  val positionQty: RInt,
  val exitPossibleQty: RInt,
  val execPrice: RDecimal,
  val openSwapProfitLoss: RInt,
  val positionLockStatus: RInt)
  
/**
 * One chart number for a position, stored per position id in posOtherMapForUI.
 */
case class PositionOther(val pos:Double)
