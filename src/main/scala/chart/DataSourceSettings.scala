/*
 * Dialog panel with rows for pair, bar type, past date, chart form and data type. onAttached fills
 * these rows from a chart model and the given chart form. onAttached also enables or disables the
 * past-date and chart-form controls, and a shared onClick handler reapplies the same rules when a
 * bar-type or data-type radio is clicked. Past dates are only for day, week and month bars, and
 * chart forms are disabled for tick bars and for bid-and-ask data. buildResult maps the selected
 * radio ids back to enum values and passes them through DataSource.normalize, which enforces the
 * same rules on the result.
 */
package chart

import assist.{RadioRowValue, CPPicker}
import collection.mutable.LinkedHashMap
import ui._
import raptor.{RCAshiType, RCDataSrc, RDate}

/**
 * 通貨ペア、足種別、データ種別、表示形式などのチャートに表示するデータを設定するためのパネルです。
 * @param chartModel チャートモデル
 */
private[chart] class DataSourceSettings(chartModel:ChartModel, _formType:RCChartForm)
  extends Popupper
  with StyleCompo with Layout.RowList
{

  styleId = 'filter
  padding(18, 18, 18, 18)

  private val _param = LinkedHashMap.empty[String, Any]

  /** 表示対象の通貨ペア一覧 */
  private val cpSeq = Seq.empty[Tuple2[String, String]]

  // 通貨ペアコード選択
  private val currencyPairType = new assist.CPPicker
  addRow("currencyPair", "通貨ペア", currencyPairType)

  /** 足種別のマップ */
  private val ashiTypeMap = Seq(
    ('tick   , RCAshiType.TICK.text),
    ('s10    , RCAshiType.SEC10.text),
    ('m1     , RCAshiType.N1.text),
    ('m5     , RCAshiType.N5.text),
    ('m10    , RCAshiType.N10.text),
    ('m15    , RCAshiType.N15.text),
    ('m30    , RCAshiType.N30.text),
    ('m60    , RCAshiType.N60.text),
    ('m120   , RCAshiType.N120.text),
    ('m240   , RCAshiType.N240.text),
    ('m480   , RCAshiType.N480.text),
    ('m720   , RCAshiType.N720.text),
    ('day    , RCAshiType.DAY.text),
    ('week   , RCAshiType.WEEK.text),
    ('month  , RCAshiType.MONTH.text)
  ).map(elem => elem._1 -> new RadioItem(elem._1, elem._2)).toMap

  /** 足種別 */
  private val ashiKind = new RadioRowValue()
  // Each appendRow is one visual line: tick, 10 seconds, short minute bars, long minute bars, then
  // day/week/month.
  ashiKind.appendRow(
    Seq('tick).map(ashiTypeMap(_))
  )
  ashiKind.appendRow(
    Seq('s10).map(ashiTypeMap(_))
  )
  ashiKind.appendRow(
    Seq('m1, 'm5, 'm10, 'm15, 'm30, 'm60).map(ashiTypeMap(_))
  )
  ashiKind.appendRow(
    Seq('m120, 'm240, 'm480, 'm720).map(ashiTypeMap(_))
  )
  ashiKind.appendRow(
    Seq('day, 'week, 'month).map(ashiTypeMap(_))
  )
  addRow("ashiType", "足種", ashiKind)

  // 過去チャート
  val pastDate = new PastDateRowValue('pastDate, "---- / -- / --")
  // Its radio ids 'use and 'nouse are the ones toggled by pastDateEnable and pastDateDisable.
  addRow("pastDate", "過去チャート", pastDate)

  // 表示形式
  private val formKind = new RadioRowValue()
  formKind.appendRow(
    Seq(
      'candle  -> RCChartForm.CANDLE.text,
      'line    -> RCChartForm.LINE.text,
      'area    -> RCChartForm.AREA.text,
      'heikin  -> RCChartForm.HEIKIN.text,
      'barHLC  -> RCChartForm.BAR_HLC.text,
      'barOHLC -> RCChartForm.BAR_OHLC.text
    ).map { case (id, text) => new RadioItem(id, text) }
  )
  addRow("formType", "表示方式", formKind)

  // データ
  private val dataKind = new RadioRowValue()
  dataKind.newLine().appendAll(
    new RadioItem('bid,       RCDataSrc.BID.text   ),
    new RadioItem('ask,       RCDataSrc.ASK.text   ),
    new RadioItem('bidandask, RCDataSrc.BIDASK.text)
  )
  addRow("datatype", "データ", dataKind)

  // Clicks from any child reach this handler, which dispatches on the clicked item's id name; ids
  // without a case, or a null id, do nothing.
  onClick((e) => {
    Option(e.target.id).foreach{ case symbol =>
      symbol.name match {
        case "tick" => {
          pastDateDisable()
          formTypeDisable()
          repaint()
        }
        case "s10" | "m1" | "m5" | "m10" | "m15" | "m30" | "m60" | "m120" | "m240" | "m480" | "m720" => {
          pastDateDisable()
          // For intraday bars the forms follow the current data choice: enabled unless bid-and-ask
          // is selected.
          if ("bidandask" == dataKind.selectedItemId.name) {
            formTypeDisable()
          } else {
            formTypeEnable()
          }
          repaint()
        }
        case "day" | "week" | "month" => {
          pastDateEnable()
          if ("bidandask" == dataKind.selectedItemId.name) {
            formTypeDisable()
          } else {
            formTypeEnable()
          }
          repaint()
        }
        case "bid" | "ask" => {
          // Switching to bid or ask re-enables forms, except while tick bars are selected.
          if ("tick" != ashiKind.selectedItemId.name) {
            formTypeEnable()
          }
          repaint()
        }
        case "bidandask" => {
          formTypeDisable()
          repaint()
        }
        case _ =>
      }
    }
  })

  // フッター領域
  val footer = new DialogButtonBar
  append(footer, "bottom")
  footer.addItemC2('ok, "OK")

  // 通貨ペアの一覧を作成します
  private def getCpSeq():Seq[Tuple2[String, String]] = {
    if (!tool.raptor.cpList.isEmpty){
      tool.raptor.cpList.foreach((cp) => {
        cpSeq :+ Seq(cp.code.toString, cp.text)
      })
    }
    cpSeq
  }

  /**
   * 設定結果を作成します。
   * 作成したデータソースを返します。
   */
  def buildResult():DataSource = {
    // A pair must be selected: getValue.get throws on None, and the value's string form is parsed
    // as an Int.
    val selectcpCode = currencyPairType.getValue.get.toString.toInt

    val ashiType = ashiKind.selectedItemId match {
      // When nothing is selected the bar type falls back to 5-minute bars; an id not listed throws
      // a MatchError.
      case null             => RCAshiType.N5
      case Symbol("tick")   => RCAshiType.TICK
      case Symbol("s10")    => RCAshiType.SEC10
      case Symbol("m1")     => RCAshiType.N1
      case Symbol("m5")     => RCAshiType.N5
      case Symbol("m10")    => RCAshiType.N10
      case Symbol("m15")    => RCAshiType.N15
      case Symbol("m30")    => RCAshiType.N30
      case Symbol("m60")    => RCAshiType.N60
      case Symbol("m120")   => RCAshiType.N120
      case Symbol("m240")   => RCAshiType.N240
      case Symbol("m480")   => RCAshiType.N480
      case Symbol("m720")   => RCAshiType.N720
      case Symbol("day")    => RCAshiType.DAY
      case Symbol("week")   => RCAshiType.WEEK
      case Symbol("month")  => RCAshiType.MONTH
    }

    val formType = formKind.selectedItemId match {
      case null              => RCChartForm.CANDLE
      case Symbol("candle")  => RCChartForm.CANDLE
      case Symbol("line")    => RCChartForm.LINE
      case Symbol("heikin")  => RCChartForm.HEIKIN
      case Symbol("area")    => RCChartForm.AREA
      case Symbol("barHLC")  => RCChartForm.BAR_HLC
      case Symbol("barOHLC") => RCChartForm.BAR_OHLC
    }

    // Together with pastDateValue below, Some stays Some and None stays None.
    val pastDateInfo = pastDate.getValue match {
      case Some(a) => a
      case None => null
    }

    val dataType = dataKind.selectedItemId match {
      case null   => RCDataSrc.BID
      case Symbol("bid")       => RCDataSrc.BID
      case Symbol("ask")       => RCDataSrc.ASK
      case Symbol("bidandask") => RCDataSrc.BIDASK
    }

    val pastDateValue = pastDateInfo match {
      case null => None
      case x => Option(x)
    }

    // normalize can override the choices. For example, day bars with BIDASK data and CANDLE become
    // LINE with the date kept, while 5-minute bars drop any date.
    DataSource.normalize(
      selectcpCode,
      ashiType,
      pastDateValue,
      formType,
      dataType
    )
  }

  /** チャート形式選択ボタンを無効化 */
  private def formTypeDisable():Unit = {
    // Covers all six form radios by id, so a new form needs an entry here and in formTypeEnable.
    disableRadioItem('candle)
    disableRadioItem('line)
    disableRadioItem('heikin)
    disableRadioItem('area)
    disableRadioItem('barHLC)
    disableRadioItem('barOHLC)
  }

  /** チャート形式選択ボタンを有効化 */
  private def formTypeEnable():Unit = {
    enableRadioItem('candle)
    enableRadioItem('line)
    enableRadioItem('heikin)
    enableRadioItem('area)
    enableRadioItem('barHLC)
    enableRadioItem('barOHLC)
  }

  /** 過去足作成日付入力を無効化 */
  private def pastDateDisable():Unit = {
    // The date picker is switched off together with both radios.
    disableRadioItem('use)
    disableRadioItem('nouse)
    pastDate.datePicker.isEnabled = false
  }

  /** 過去足作成日付入力を有効化 */
  private def pastDateEnable():Unit = {
    enableRadioItem('use)
    enableRadioItem('nouse)
    pastDate.datePicker.isEnabled = true
  }

  /**
   * 選択する初期値を設定します。
   */
  override def onAttached():Unit = {
    super.onAttached()
    // Initial values come from the model, except the chart form, which comes from the constructor
    // argument.
    currencyPairType.setValue(Option(chartModel.cpCode))

    chartModel.pastDate match {
      case Some(a) => {
        pastDate.setValue(Option("use"))
        pastDate.datePicker.setSelectedDate(new RDate(a.year, a.month, a.day))
      }
      case None => {
        pastDate.setValue(Option("nouse"))
      }
    }

    // An unmatched form throws a MatchError. BIDASK selects an id that none of the form radios
    // carries.
    formKind.selectedItemId = _formType match {
      case RCChartForm.CANDLE  => 'candle
      case RCChartForm.LINE    => 'line
      case RCChartForm.AREA    => 'area
      case RCChartForm.HEIKIN  => 'heikin
      case RCChartForm.BAR_HLC => 'barHLC
      case RCChartForm.BAR_OHLC => 'barOHLC
      case RCChartForm.BIDASK  => 'bidask
    }

    ashiKind.selectedItemId = chartModel.ashiType match {
      case RCAshiType.TICK  => 'tick
      case RCAshiType.SEC10 => 's10
      case RCAshiType.N1    => 'm1
      case RCAshiType.N5    => 'm5
      case RCAshiType.N10   => 'm10
      case RCAshiType.N15   => 'm15
      case RCAshiType.N30   => 'm30
      case RCAshiType.N60   => 'm60
      case RCAshiType.N120  => 'm120
      case RCAshiType.N240  => 'm240
      case RCAshiType.N480  => 'm480
      case RCAshiType.N720  => 'm720
      case RCAshiType.DAY   => 'day
      case RCAshiType.WEEK  => 'week
      case RCAshiType.MONTH => 'month
    }

    ((chartModel.ashiType, chartModel.dataType)) match {
      case (RCAshiType.TICK, _) =>
        formTypeDisable()
      case (_, RCDataSrc.BIDASK) =>
        formTypeDisable()
      case _ =>
        formTypeEnable()
    }

    // Only disables; the past-date controls are enabled later by clicking a day, week or month
    // radio.
    if (ashiKind.selectedItemId != 'day && ashiKind.selectedItemId != 'week && ashiKind.selectedItemId != 'month) {
      pastDateDisable()
    }

    // The data type radio is selected last. The form rule above reads the model, not the radios,
    // so this order does not affect it.
    dataKind.selectedItemId = chartModel.dataType match {
      case RCDataSrc.BID     => 'bid
      case RCDataSrc.ASK     => 'ask
      case RCDataSrc.BIDASK  => 'bidandask
    }
  }

  private def enableRadioItem(target:Symbol):Unit = {
    // Enables the first item from this panel's iterator whose id matches; no match is a no-op.
    this.iterator.find(_.id == target).foreach(_.isEnabled = true)
  }

  private def disableRadioItem(target:Symbol):Unit = {
    this.iterator.find(_.id == target).foreach(_.isEnabled = false)
  }

}
