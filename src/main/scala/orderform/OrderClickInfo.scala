/*
 * Records how an order button was clicked as one line of text and reads it back. toString writes
 * the type name, a '|' and semicolon-joined key=value pairs from fields. parse takes the last
 * space-separated token of a User-Agent string, picks the class through create by the type name,
 * and fills it with load. Each subclass appends its own keys in fields and reads them in load
 * after calling super, so the two overrides must use the same keys.
 */
package orderform

import desktop.Content
import raptor.{RSide, RStraddle}

/**
 * 注文ボタンのクリック情報。注文送信時に App-MetaData ヘッダ(toString)で送り、
 * 解析画面がサーバのログから parse で読み戻す。
 * 形式: "<種別>|key=value;key=value;..."。値に '|' ';' '=' は含めない。
 */
class OrderClickInfo {
  var content: Option[Content] = None
  var scrHashCode: Int = 0
  private var _scrName: String = null
  /**
   * A name set explicitly wins, then the content's kind, then "". load always assigns scrName, so
   * after parse the name is fixed, even when it is "".
   */
  def scrName: String = Option(_scrName).getOrElse(content.map(_.kind).getOrElse(""))
  def scrName_=(s: String): Unit = _scrName = s
  var channel: String = ""
  var clickParam: ClickParam = new ClickParam
  var cpCode: Int = 0
  var btnType: Int = 0
  var isConfirm: Boolean = false

  /** 種別の名前(parse で作る子クラスを決める) */
  def typeName: String = "base"
  /** 画面の種類(クリック情報の種別) */
  def scrId: String = typeName

  /**
   * The order of this list sets the order of pairs in toString. load reads by key, so the order
   * does not matter when reading back.
   */
  protected def fields: Seq[(String, Any)] = Seq(
    "sh" -> scrHashCode, "sn" -> scrName, "cp" -> cpCode, "bt" -> btnType, "cf" -> isConfirm,
    "mx" -> clickParam.mousePos._1, "my" -> clickParam.mousePos._2,
    "bw" -> clickParam.btnSize._1, "bh" -> clickParam.btnSize._2,
    "ct" -> clickParam.clickTime, "sd" -> Option(clickParam.side).map(_.code).getOrElse(""))

  protected def load(m: Map[String, String]): Unit = {
    import OrderClickInfo._
    scrHashCode = int(m, "sh")
    scrName = m.getOrElse("sn", "")
    cpCode = int(m, "cp")
    btnType = int(m, "bt")
    isConfirm = bool(m, "cf")
    clickParam.mousePos = (int(m, "mx"), int(m, "my"))
    clickParam.btnSize = (int(m, "bw"), int(m, "bh"))
    // Missing or empty values fall back to 0 or null. Non-numeric text throws
    // NumberFormatException, which parse catches and turns into None.
    clickParam.clickTime = m.get("ct").filter(_.nonEmpty).map(_.toLong).getOrElse(0L)
    clickParam.side = m.get("sd").filter(_.nonEmpty).map(s => RSide.getByCode(s.toInt)).orNull
  }

  override def toString: String =
    // Null values print as empty text. For example, a record might read
    // "base|sh=12;sn=rate;cp=3;bt=1;cf=false;mx=5;..." with "sd=" when no side is set.
    typeName + "|" + fields.map { case (k, v) => s"$k=${Option(v).map(_.toString).getOrElse("")}" }.mkString(";")
}

object OrderClickInfo {
  /** CustomOrder の入力項目レイアウト(param "inputLayout") */
  val inputLayoutMapByValue: Map[Int, String] = Map(0 -> "normal", 1 -> "simple", 2 -> "popup")
  /** チャートの取引パネル位置(param "chartOrderPanel") */
  val chartOrderPanelPosMapByValue: Map[Int, String] = Map(0 -> "left", 1 -> "right")

  /**
   * A missing or empty key gives 0. bool is true only for the exact text "true", which is what a
   * Boolean's toString writes.
   */
  private[orderform] def int(m: Map[String, String], k: String): Int =
    m.get(k).filter(_.nonEmpty).map(_.toInt).getOrElse(0)
  private[orderform] def bool(m: Map[String, String], k: String): Boolean = m.get(k).contains("true")

  /**
   * Unknown type names give None, and parse then returns None.
   */
  private def create(typeName: String): Option[OrderClickInfo] = typeName match {
    case "base" => Some(new OrderClickInfo)
    case "cqo" => Some(new OrderClickInfoForCustomQuickOrder)
    case "cop" => Some(new OrderClickInfoForChartOrderPanel)
    case "ak" => Some(new OrderClickInfoForAllKessai)
    case "oo" => Some(new OrderClickInfoForOpenOrder)
    case "qo" => Some(new OrderClickInfoForQuickOrder)
    case "rp" => Some(new OrderClickInfoForRatePanel)
    case "pl" => Some(new OrderClickInfoForPositionList)
    case _ => None
  }

  /**
   * ログの User-Agent 欄(このアプリの User-Agent の後にチャネルとクリック情報が空白区切りで続く)から読む。
   * クリック情報がないか読めなければ None。
   */
  def parse(userAgent: String): Option[OrderClickInfo] = {
    // The click info must be the last token and the channel the one before it. For example, "agent
    // web base|sh=1;cp=3" yields channel "web" and a base record with scrHashCode 1 and cpCode 3.
    val tokens = userAgent.trim.split(" ").toSeq
    tokens.lastOption.filter(_.contains("|")).flatMap { s =>
      // The token is known to contain '|', so the limited split always gives two parts and keeps
      // any later '|' inside the body.
      val Array(t, body) = s.split("\\|", 2)
      create(t).flatMap { oci =>
        try {
          // Pairs without '=' are dropped, and the limit of 2 keeps any '=' inside a value. If a
          // key repeats, toMap keeps its last value.
          val m = body.split(";").toSeq.filter(_.contains("=")).map { kv =>
            val Array(k, v) = kv.split("=", 2); k -> v
          }.toMap
          oci.load(m)
          if (tokens.size >= 2) oci.channel = tokens(tokens.size - 2)
          Some(oci)
        } catch {
          // A failure anywhere in load, such as a bad number, makes the whole result None rather
          // than a partly filled record.
          case e: Exception => None
        }
      }
    }
  }
}

/** 他の端末(Mac版)のクリック情報。形式は同じ。 */
object OrderClickInfoForMac {
  def parse(userAgent: String): Option[OrderClickInfo] = OrderClickInfo.parse(userAgent)
}

/** スマートフォン版のクリック情報。形式は同じ。 */
object OrderClickInfoForSP {
  def parse(userAgent: String): Option[OrderClickInfo] = OrderClickInfo.parse(userAgent)
}

class OrderClickInfoForCustomQuickOrder extends OrderClickInfo {
  override def typeName = "cqo"
  var bsCloseOType: Int = 0
  var matrix: Option[Array[Array[String]]] = None
  var inputLayoutType: Int = 0
  var straddle: RStraddle = null
  var ksasi, kcsasi, ktrail, kbacsasi = false
  var hl, od, nt = false
  var zlot, avrrate, pipprofit, profit, sumprofit = false
  var sidecloseconfirm, closeconfirm, dotenconfirm = false

  /** 送信時は画面の設定(param)から項目を写す */
  private def loadFromContent(): Unit = content.foreach { c =>
    val p = c.param
    def check(key: String, id: String) = p.get(key) match {
      case Some(m: collection.Map[_, _]) => m.asInstanceOf[collection.Map[String, Any]].get(id).contains(true)
      case Some(s: Seq[_]) => s.contains(id)
      case _ => false
    }
    inputLayoutType = OrderClickInfo.inputLayoutMapByValue.find(_._2 == p.getOrElse("inputLayout", "")).map(_._1).getOrElse(0)
    straddle = p.get("straddle").map(s => RStraddle.getByCode(s.toString.toInt)).orNull
    ksasi = check("closeopt", "ksasi"); kcsasi = check("closeopt", "kcsasi")
    ktrail = check("closeopt", "ktrail"); kbacsasi = check("closeopt", "kbacsasi")
    hl = check("viewitem1", "hl"); od = check("viewitem1", "od"); nt = check("viewitem1", "nt")
    zlot = check("viewitem2", "zlot"); avrrate = check("viewitem2", "avrrate"); pipprofit = check("viewitem2", "pipprofit")
    profit = check("viewitem2", "profit"); sumprofit = check("viewitem2", "sumprofit")
    sidecloseconfirm = p.get("sidecloseconfirm").contains("show")
    closeconfirm = p.get("closeconfirm").contains("show")
    dotenconfirm = p.get("dotenconfirm").contains("show")
  }

  /**
   * Because fields first calls loadFromContent, every toString overwrites the flags from content
   * when content is set. Flags are written as digit strings in a fixed order, so only ksasi and
   * ktrail on gives "ko" = "1010". Matrix rows are joined by "/" and cells by ",", with null cells
   * written as empty text.
   */
  override protected def fields = {
    loadFromContent()
    def b(x: Boolean) = if (x) "1" else "0"
    super.fields ++ Seq(
      "bs" -> bsCloseOType, "il" -> inputLayoutType, "st" -> Option(straddle).map(_.code).getOrElse(""),
      "ko" -> Seq(ksasi, kcsasi, ktrail, kbacsasi).map(b).mkString,
      "v1" -> Seq(hl, od, nt).map(b).mkString,
      "v2" -> Seq(zlot, avrrate, pipprofit, profit, sumprofit).map(b).mkString,
      "cc" -> Seq(sidecloseconfirm, closeconfirm, dotenconfirm).map(b).mkString,
      "mt" -> matrix.map(_.map(_.map(x => Option(x).getOrElse("")).mkString(",")).mkString("/")).getOrElse(""))
  }

  override protected def load(m: Map[String, String]): Unit = {
    super.load(m)
    import OrderClickInfo._
    // Short or missing digit strings are padded with '0', so an absent key reads as all false. For
    // example, "v1" = "1" gives hl true and od and nt false.
    def bits(k: String, n: Int) = m.getOrElse(k, "").padTo(n, '0').map(_ == '1')
    bsCloseOType = int(m, "bs")
    inputLayoutType = int(m, "il")
    straddle = m.get("st").filter(_.nonEmpty).map(s => RStraddle.getByCode(s.toInt)).orNull
    val ko = bits("ko", 4); ksasi = ko(0); kcsasi = ko(1); ktrail = ko(2); kbacsasi = ko(3)
    val v1 = bits("v1", 3); hl = v1(0); od = v1(1); nt = v1(2)
    val v2 = bits("v2", 5); zlot = v2(0); avrrate = v2(1); pipprofit = v2(2); profit = v2(3); sumprofit = v2(4)
    val cc = bits("cc", 3); sidecloseconfirm = cc(0); closeconfirm = cc(1); dotenconfirm = cc(2)
    // The -1 limit keeps trailing empty cells: "a,,/b," gives rows [a, "", ""] and [b, ""]. Cells
    // that were null when written come back as empty strings.
    matrix = m.get("mt").filter(_.nonEmpty).map(_.split("/").map(_.split(",", -1)))
  }
}

object OrderClickInfoForCustomQuickOrder {
  val BTN_TYPE_BIDASK = 1
  val BTN_TYPE_CP_ALL_CLOSE = 2
  val BTN_TYPE_BS_ALL_CLOSE = 3
  val BTN_TYPE_DOTEN = 4
}

class OrderClickInfoForChartOrderPanel extends OrderClickInfo {
  override def typeName = "cop"
  var lot: Int = 0
  var straddle: RStraddle = null
  var panelPos: Int = 0

  override protected def fields = super.fields ++ Seq(
    "lt" -> lot, "st" -> Option(straddle).map(_.code).getOrElse(""), "pp" -> panelPos)

  override protected def load(m: Map[String, String]): Unit = {
    super.load(m)
    lot = OrderClickInfo.int(m, "lt")
    straddle = m.get("st").filter(_.nonEmpty).map(s => RStraddle.getByCode(s.toInt)).orNull
    panelPos = OrderClickInfo.int(m, "pp")
  }
}

object OrderClickInfoForChartOrderPanel {
  val BTN_TYPE_BIDASK = 1
  val BTN_TYPE_CP_ALL_CLOSE = 2
}

class OrderClickInfoForAllKessai extends OrderClickInfo {
  override def typeName = "ak"
}

class OrderClickInfoForOpenOrder extends OrderClickInfo {
  override def typeName = "oo"
  var straddle: RStraddle = null
  var openOrderType1: Option[Int] = None
  var openOrderType2: Option[Int] = None
  var closeOrderType1: Option[Int] = None
  var closeOrderType2: Option[Int] = None
  /** 十の位が新規タブ(1成行 2通常 3時間 4OCO 5ストリーミング)、一の位が決済ペイン */
  var selTabNo: Int = 0

  /**
   * Empty Options are written as empty values and come back as None through opt in load.
   */
  override protected def fields = super.fields ++ Seq(
    "st" -> Option(straddle).map(_.code).getOrElse(""),
    "o1" -> openOrderType1.getOrElse(""), "o2" -> openOrderType2.getOrElse(""),
    "c1" -> closeOrderType1.getOrElse(""), "c2" -> closeOrderType2.getOrElse(""), "tn" -> selTabNo)

  override protected def load(m: Map[String, String]): Unit = {
    super.load(m)
    def opt(k: String) = m.get(k).filter(_.nonEmpty).map(_.toInt)
    straddle = opt("st").map(RStraddle.getByCode).orNull
    openOrderType1 = opt("o1"); openOrderType2 = opt("o2")
    closeOrderType1 = opt("c1"); closeOrderType2 = opt("c2")
    selTabNo = OrderClickInfo.int(m, "tn")
  }
}

class OrderClickInfoForQuickOrder extends OrderClickInfo {
  override def typeName = "qo"
  var layoutType: Int = 0
  override protected def fields = super.fields :+ ("ly" -> layoutType)
  override protected def load(m: Map[String, String]): Unit = { super.load(m); layoutType = OrderClickInfo.int(m, "ly") }
}

class OrderClickInfoForRatePanel extends OrderClickInfo {
  override def typeName = "rp"
  var layoutType: Int = 0
  var cellSize: (Int, Int) = (0, 0)
  override protected def fields = super.fields ++ Seq("ly" -> layoutType, "cw" -> cellSize._1, "ch" -> cellSize._2)
  override protected def load(m: Map[String, String]): Unit = {
    super.load(m)
    layoutType = OrderClickInfo.int(m, "ly")
    cellSize = (OrderClickInfo.int(m, "cw"), OrderClickInfo.int(m, "ch"))
  }
}

class OrderClickInfoForPositionList extends OrderClickInfo {
  override def typeName = "pl"
  var rowMenuId: Int = 0
  var rowMenuType: Int = 0
  override protected def fields = super.fields ++ Seq("mi" -> rowMenuId, "mt" -> rowMenuType)
  override protected def load(m: Map[String, String]): Unit = {
    super.load(m)
    rowMenuId = OrderClickInfo.int(m, "mi")
    rowMenuType = OrderClickInfo.int(m, "mt")
  }
}

object OrderClickInfoForPositionList {
  val rowMenuNameMap: Map[Int, String] = Map(1 -> "決済", 2 -> "決済注文変更", 3 -> "ドテン")
  val rowMenuTypeMap: Map[Int, String] = Map(1 -> "ポジション行", 2 -> "合計行")
}
