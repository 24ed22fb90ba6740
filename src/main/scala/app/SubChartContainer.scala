package app

import scala.collection.mutable
import chart.{MainChartData, RSubChartKey}
import chart.technical.TechnicalKind
import raptor.{ChartListenerHandler, ChartStream, MKT, RCAshiType}

/**
 * Per chart store of the sub charts that technicals need (another bar type of the same or another
 * pair): their streams, data, the last MKT taken from each stream, the bar types each technical
 * uses, and the listener handles to remove when the chart changes.
 */
class SubChartContainer {
  private val handlers = mutable.ListBuffer.empty[ChartListenerHandler]
  private val streams = mutable.LinkedHashMap.empty[RSubChartKey, ChartStream]
  private val latestMKTs = mutable.HashMap.empty[RSubChartKey, MKT]
  private val data = mutable.HashMap.empty[RSubChartKey, MainChartData]
  private val ashiTypes = mutable.HashMap.empty[TechnicalKind, List[RCAshiType]]

  def clearSubChartHandler(): Unit = {
    handlers.foreach(_.remove())
    handlers.clear()
  }
  def addSubChartHandler(h: ChartListenerHandler): Unit = handlers += h

  /** The streams whose looper has a tick (MKT seq) not yet taken, or a first one. */
  def getSubNewTickStreams: Iterable[(RSubChartKey, ChartStream)] = streams.filter { case (k, cst) =>
    (latestMKTs.get(k), Option(cst.latestMKTForLooper)) match {
      case (None, Some(_)) => true
      case (Some(x), Some(y)) => x.seq != y.seq
      case _ => false
    }
  }.toList

  def setSubChartLatestMKT(k: RSubChartKey, mkt: MKT): Unit = if (mkt != null) latestMKTs(k) = mkt
  def removeSubChartLatestMKT(k: RSubChartKey): Unit = latestMKTs -= k

  def getSubChartData(k: RSubChartKey): Option[MainChartData] = data.get(k)
  def setSubChartData(k: RSubChartKey, d: MainChartData): Unit = data(k) = d
  def removeSubChartData(k: RSubChartKey): Unit = data -= k

  /** Data of a sub chart of the technical kind, the first of its bar types that has data. */
  def getSubChartDataByKind(kind: TechnicalKind): Option[MainChartData] =
    getSubAshiTypes(kind).iterator.flatMap(a => data.get(new RSubChartKey(kind, a))).nextOption()
      .orElse(data.collectFirst { case (k, d) if k.kind == kind => d })

  def setSubChartStream(k: RSubChartKey, cst: ChartStream): Unit = streams(k) = cst
  def removeSubChartStream(k: RSubChartKey): Unit = streams -= k

  def getSubAshiTypes(kind: TechnicalKind): Seq[RCAshiType] = ashiTypes.getOrElse(kind, Nil)
  def setSubAshiType(kind: TechnicalKind, types: List[RCAshiType]): Unit = ashiTypes(kind) = types
}
