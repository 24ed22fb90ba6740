/*
 * Holds a chart's user settings as mutable fields with their defaults, along with the option lists
 * and labels that go with them, and the close-order (決済) settings. SettingModel is a plain bag of
 * vars; its only logic is a few helpers over string-keyed maps and string codes.
 * RightClickMenuItem names the right-click menu entries and gives each one a display label.
 * ClosePipsModel.apply reads a loosely typed parameter map into a typed ClosePipsModel.
 * createClosePipsParam then turns the enabled switches back into a map with two slots, "1" and
 * "2", and the order of its steps decides which entry wins a shared slot.
 */
package chart

import raptor.{CP, ROrderType, RDecimal}
import chart.technical._
import ui.UITool
import ChartCommonData._
import assist.SyncGroup

/**
 * 設定を管理する
 */
class SettingModel {

  /** 十字カーソル線の表示タイプ */
  var crossLineType: Symbol = 'crossline_normal
  /** アラート欄の表示/非表示 */
  var displayAlert: Boolean = true
  /** コメント欄の表示/非表示 */
  var displayComment: Boolean = true
  /** ポジション欄の表示/非表示 */
  var displayPosition: Boolean = true
  /** IFD/OCO注文欄の表示/非表示 */
  var displayOpenOrder: Boolean = true
  /** 決済注文欄の表示/非表示 */
  var displayCloseOrder: Boolean = true
  /** 約定履歴欄の表示/非表示 */
  var displayAgreementHistory: Boolean = true
  /** システムトレードの転換欄の表示/非表示 */
  var displayTenkanTen: Boolean = true
  /** システムトレードの現在レート欄の表示/非表示 */
  var displayCurrentRate: Boolean = true
  /** システムトレードの売買平均値欄の表示/非表示 */
  var displayBuySellAvr: Boolean = true
  /** システムトレードの決済足欄の表示/非表示 */
  var displayCloseAshiInfo: Boolean = true
  /** システムトレードの先行スパンクロス欄の表示/非表示 */
  var displayCrossLineInfo: Boolean = true
  /** 現在値情報(CP,売値、買値)の表示/非表示 */
  var displayCurrentRateBidAsk: Boolean = true

  /** 足確定までのカウントダウンタイマーの表示/非表示 */
  var displayCountDownTimer: Boolean = true
  
  /** 価格スケールのタイプ */
  var verticalScaleType: Symbol = 'autoInScreen
  /** 自動スケール調整での、価格スケール算出にテクニカルを含む、含まないの指定  */
  var verticalScaleIncludeTech: Symbol = 'include
  /** テクニカルを含まない場合、高値と安値の少し上下に余裕を表示を有効無効 */
  var autoScaleTopBottomSpace: Symbol = 'ari
  /** 価格スケールの自動調整での、基準pips幅を定義する方式 */
  var verticalScaleGapType: Symbol = 'auto
  /** 価格スケールの基準pips幅 */
  var verticalScaleGapValue: Long = defaultVerticalScaleGapValue

  /** 時間スケールの基準幅を定義する方式 */
  var horizontalScaleGapType: Symbol = 'auto
  /** 時間スケールの基準幅 */
  var horizontalScaleGapValue: Int = defaultHorizontalScaleGapValue
  
  /** チャートの表示デザインタイプ */
  var wholeChartSize: Symbol = 'small
  /** テクニカル情報エリアの表示方式のモード */
  var technicalInfoLayout: Int = TechnicalInfoView.MODE_DETAIL
  /** ツールバーの表示設定 */
  var toolBar: Symbol = 'toolBar_visible
  /** トレントライン調整でスナップ（磁石）が効く、効かない */
  var trendLinePrice4Snap: Boolean = true
  /** チャートのエリアを拡大する、しない設定 */
  var expandChartArea: Symbol = 'expand_on
  /** 転換点アラート 有効・無効 */
  var tenkanAlert: Symbol = 'tenkanAlert_invisible
   /** 価格軸にマウス位置の価格表示 有効、無効 */
  var mousePrice: Symbol = 'mousePrice_invisible
  /** 最初に表示表示する足の横軸に対するインデックス */
  var defalutAshiCoordinate: Int = ChartCommonData.defalutAshiCoordinate
  /** 最大足表示数 */
  var maxAshiCount: Int = ChartCommonData.maxAshiCount

  /**
   * Order panel settings are kept as Symbols. The defaults leave the panel invisible, with icon
   * rate animation and always-on auto-hide display.
   */
  var orderPanelVisibleType : Symbol = 'invisible
  var orderPanelRateAnimeType : Symbol = 'icon
  var orderPanelAutoHideDisplayType : Symbol = 'always
  var orderPanelInputType : Symbol = 'normal
  var orderPanelShowAllClose : Symbol = 'invisible
  var orderPanelSummaryVisibleType : Symbol = 'popup
  /**
   * Panel transparency is an Int and starts at 0. No range is checked here.
   */
  var orderPanelTransparent : Int = 0

  /* 新注文パネルの表示項目 */
  var pnl_displayAmountLot : Boolean = false
  var pnl_displayRateAvr : Boolean = false
  var pnl_displayPipProfit : Boolean = false
  var pnl_displayProfit : Boolean = false
  var pnl_displayProfitTotal : Boolean = false

  /**  発注パネルの表示・非表示設定 */
  var isOrderPanelDisplay : Boolean = false

  /** トレンドライン表示設定 */
  var isShowTrendLine : Boolean = true

  /** オシレータ系テクニカルの表示方法設定。 Map[テクニカル名:String, 表示タイプ:Int] */
  var osciTechDisplayType : Map[String, Int] = Map()
  /**
   * Entries are keyed by the kind's code turned into a String. A kind that has never been set
   * reads as 0.
   */
  def getOsciTechDisplayType(kind : TechnicalKind) : Int = {
    osciTechDisplayType.getOrElse(kind.code.toString, 0)
  }
  /**
   * The Map is immutable, so += rebinds the var to a new map. Setting the same kind again replaces
   * its earlier type.
   */
  def setOsciTechDisplayType(kind : TechnicalKind, displayType : Int) : Unit = {
    osciTechDisplayType += (kind.code.toString -> displayType)
  }
  /**
   * Removing a kind that was never set leaves the map unchanged.
   */
  def removeOsciTechDisplayType(kind : TechnicalKind) : Unit = {
    osciTechDisplayType -= kind.code.toString
  }

  /** ツールチップ表示設定 */
  var tooltipDisplayDiv : Boolean = true
  /**
   * Each tooltip item has its own flag, and every flag defaults to true.
   */
  var tooltipDisplaySide : Boolean = true
  var tooltipDisplayOrdType : Boolean = true
  var tooltipDisplayPrice : Boolean = true
  var tooltipDisplayLot : Boolean = true
  var tooltipDisplayRateDiff : Boolean = true
  var tooltipDisplayEstimateProfit : Boolean = true
  /** 解析ツール: フィボナッチリトレースの表示設定 */
  var analysysFiboRetraceIsVisible : Boolean = false
  /** ポジションサマリーの表示設定 */
  var positionSummaryDisplayType : Symbol = 'all

  /** 経済指標表示アイコン種別毎の、表示・非表示フラグ  key:impotanceId -> value:isDisplay */
  var economicImportance : Map[String, Boolean] = Map()
  /** ザラ場的な表示 */
  var marketDraw : Map[String, Boolean] = Map()
  /** 計測ツール表示に関する設定 */
  var measureToolItems : Map[String, Boolean] = Map("pips" -> true, "ashi" -> true, "term" -> true, "ratio" -> true)
  /**
   * This starts empty, unlike measureToolItems, so readers need their own default for missing
   * keys.
   */
  var measureToolOptions : Map[String, Boolean] = Map()
    
  /** 右クリックメニュー　リスクリワード注文 */
  var riskRewardOrderBtnType : String = "0"
  /**
   * The ratio defaults to 1.
   */
  var riskRewardRatio : RDecimal = RDecimal(1)
  var isRiskRewardRatioFix : Boolean = false
  /**
   * The button type is a string code. "2" marks no-confirm ordering, and any value other than "0"
   * shows the button, so "2" both shows it and skips confirmation.
   */
  def isRiskRewardNoConfirmOrder() : Boolean = riskRewardOrderBtnType == "2"
  def isShowRiskRewardOrderBtn() : Boolean = riskRewardOrderBtnType != "0"
  /** 右クリックメニューの表示項目 */
  var rightClickMenuDisplayItems : Seq[String] = Seq()
  /** 右クリックメニューのクイック注文の設定（テンプレート保存でないとき） */
  var rightClickBuyOrderParam : Map[String, Any] = Map()
  /**
   * The sell parameters are kept apart from the buy parameters and also start empty.
   */
  var rightClickSellOrderParam : Map[String, Any] = Map()

  /** CP同期グループ */
  var cpGroup : SyncGroup = SyncGroup.defaultValue
  /** 足種/期間同期グループ */
  var ashiGroup : SyncGroup = SyncGroup.defaultValue
  /** グループを使うか */
  var useGrouping : String = "off"
  /**
   * Only the exact string "on" enables grouping, so "ON" or "true" read as off.
   */
  def isUseGrouping : Boolean = useGrouping == "on"
}

/**
 * Holds the choices for the price-scale type, each Symbol paired with its label.
 */
object SettingModel {
  /**
   * The Symbols match the values that verticalScaleType takes. For example, its default
   * 'autoInScreen is the second pair here.
   */
  val verticalScaleTypes = Seq(
    ('manual -> "マニュアル"),
    ('autoInScreen -> "自動1:画面内基準"),
    ('autoWholeData -> "自動2:全データ基準"),
    ('autoCurrentRate -> "自動3:現値基準pip幅指定")
  )
}

/**
 * Each value is created with an explicit name, so toString gives back that same name string.
 */
object RightClickMenuItem extends Enumeration {
  val TrendLineDisplay = Value("TrendLineDisplay")
  val TrendLineTool = Value("TrendLineTool")
  val TrendLineDraw = Value("TrendLineDraw")
  val TrendTechnical = Value("TrendTechnical")
  val OsciTechnical = Value("OsciTechnical")
  val QuickOrder = Value("QuickOrder")
  val CustomQuickOrder = Value("CustomQuickOrder")
  val BuyOrder = Value("BuyOrder")
  val SellOrder = Value("SellOrder")
  val BuyOrderWithRate = Value("BuyOrderWithRate")
  val SellOrderWithRate = Value("SellOrderWithRate")
  val LabelWithRate = Value("LabelWithRate")
  val AlertWithRate = Value("AlertWithRate")
  val Comment = Value("Comment")
  val CommentWithRate = Value("CommentWithRate")
  val TenkanAlert = Value("TenkanAlert")
  val TemplateManage = Value("TemplateManage")
  val TemplateExport = Value("TemplateExport")
  val TemplateImport = Value("TemplateImport")
  val ChartPrint = Value("ChartPrint")
  val CsvExport = Value("CsvExport")
  val ChartCopy = Value("ChartCopy")

  /**
   * Unlike withName, an unknown string gives None instead of throwing. "ChartCopy" gives
   * Some(ChartCopy), while "chartcopy" gives None because the match is case-sensitive.
   */
  def withNameOpt(s: String): Option[Value] = values.find(_.toString == s)
  /**
   * Covers all 22 declared values, each with its own label.
   */
  def text(item : RightClickMenuItem.Value) : String = {
    item match {
      case TrendLineDisplay => "トレンドライン表示設定"
      case TrendLineTool => "トレンドラインツール"
      case TrendLineDraw => "トレンドライン描画"
      case TrendTechnical => "トレンド系テクニカル"
      case OsciTechnical => "オシレータ系テクニカル"
      case QuickOrder => "クイック注文"
      case CustomQuickOrder => "カスタムクイック注文"
      case BuyOrder => "買注文"
      case SellOrder => "売注文"
      case BuyOrderWithRate => "[現在レート]で買注文"
      case SellOrderWithRate => "[現在レート]で売注文"
      case LabelWithRate => "[現在レート]にラベル"
      case AlertWithRate => "[現在レート]にアラート"
      case Comment => "コメント入力"
      case CommentWithRate => "[現在レート]にコメント入力"
      case TenkanAlert => "転換点アラート"
      case TemplateManage => "テンプレートの適用・保存・管理"
      case TemplateExport => "テンプレートをエクスポート"
      case TemplateImport => "テンプレートをインポート"
      case ChartPrint => "チャートを印刷"
      case CsvExport => "四本値をCSV出力"
      case ChartCopy => "チャートを複製"
    }
  }
}

/**
 * Builds a ClosePipsModel from a loosely typed parameter map.
 */
object ClosePipsModel {
  /**
   * Missing keys fall back to 0 or false. A key holding a value of another type, such as "sasi" ->
   * "10", makes asInstanceOf throw.
   */
  def apply(p : Map[String, Any], useBAC : Boolean) = {
    val sasi = p.getOrElse("sasi", 0).asInstanceOf[Int]
    val csasi = p.getOrElse("csasi", 0).asInstanceOf[Int]
    val trail = p.getOrElse("trail", 0).asInstanceOf[Int]
    val bacsasi = p.getOrElse("bacsasi", 0).asInstanceOf[Int]
    val swsasi = p.getOrElse("swsasi", false).asInstanceOf[Boolean]
    val swcsasi = p.getOrElse("swcsasi", false).asInstanceOf[Boolean]
    val swtrail = p.getOrElse("swtrail", false).asInstanceOf[Boolean]
    // With useBAC false, the BAC switch is forced off whatever the map says, although bacsasi is
    // still read.
    val swbacsasi = useBAC match {
      case true => p.getOrElse("swbacsasi", false).asInstanceOf[Boolean]
      case false => false
    }
    new ClosePipsModel(swsasi, swcsasi, swtrail, swbacsasi, sasi, csasi, trail, bacsasi)
  }
}
/**
 * Four on/off switches, each paired with its pip value.
 */
class ClosePipsModel(
  val swSasi : Boolean,
  val swCSasi : Boolean,
  val swTrail : Boolean,
  val swBACSasi : Boolean,
  val sasi : Int,
  val csasi : Int,
  val trail : Int,
  val bacsasi : Int
) {
  /**
   * True when at least one switch is on.
   */
  def hasClose : Boolean = {
    getCloseCount != 0
  }

  /**
   * Counts the switches that are on, giving a result from 0 to 4.
   */
  def getCloseCount() : Int = {
    Seq(swSasi, swCSasi, swTrail, swBACSasi).count(sw => sw == true)
  }

  /**
   * 決済pips、トレール、決済注文種別のパラメータを返す
   */
  def createClosePipsParam(tool : UITool, cp : CP) : Map[String, Any] = {
    // A local var rebound on each +=. The nested addClose writes into it.
    var p = Map[String, Any]()
    // close
    def addClose(value : Int, ot : ROrderType, adrs : Int) : Unit = {
      (adrs == 0) match {
        case true => {
          p += "pip1" -> Map("p" -> value.toString)
          p += "otype1" -> Map("o" -> ot.code, "u" -> true)
        }
        case _ => {
          p += "pip2" -> Map("p" -> value.toString)
          p += "otype2" -> Map("o" -> ot.code, "u" -> true)
        }
      }
    }
    // Order matters here. SASI takes slot 1. CSASI and BACSASI share slot 2, so with both on
    // BACSASI overwrites CSASI. Trail then replaces otype2 with TRAIL but leaves pip2 as it was.
    // For example, with swCSasi and swTrail on, the result is pip2 = csasi, trail2 and otype2 =
    // TRAIL.
    if (swSasi) addClose(sasi, ROrderType.SASI, 0)
    if (swCSasi) addClose(csasi, ROrderType.CSASI, 1)
    if (swBACSasi) addClose(bacsasi, ROrderType.BACSASI, 1)
    if (swTrail) {
      // The trail is built as an RDecimal from trail and the CP's decimalEffectiveDigit, then
      // formatted through the tool for the UI.
      p += "trail2" -> Map("t" -> tool.raptor.fmtForUI(new RDecimal(trail, cp.decimalEffectiveDigit)))
      p += "otype2" -> Map("o" -> ROrderType.TRAIL.code, "u" -> true)
    }
    // With every switch off, the result is an empty map.
    p
  }
}
