/*
 * Pairs a kind with its parameter rows and forwards the kind-level settings. It builds per-line
 * labels from a calculator's results and serialises the rows keyed by id.
 */
package chart.technical

import ui.UITool

/**
 * テクニカル1つとそのパラメータ一覧
 */
class TechnicalInfo(val kind: TechnicalKind, val params: IndexedSeq[TechParam]) {
  /** 設定画面の表示順（パラメータid）。空なら並び順のまま */
  def paramSeq: Seq[String] = kind.paramSeq
  /** 足種を持つパラメータの位置 */
  def ashiTypeParamIndex: Int = kind.ashiTypeParamIndex
  /** 線ごとの表示文字列を createParamStr で作るか */
  def isDefinedOutputParam: Boolean = kind.isDefinedOutputParam

  /** i 番目の線の表示文字列（名前と、座標 co の値） */
  def createParamStr(i: Int, calc: TechCalculator, co: Option[Int], tool: UITool): String = {
    val p = params(i)
    // If there is no coordinate, a null calculator or no value, the label is the line's text
    // alone.
    val v = for (c <- co; cl <- Option(calc); d <- cl.getResult(i, c)) yield d.toString
    p.text + v.map(" " + _).getOrElse("")
  }

  /** 既定値に戻した複製 */
  def init(tool: UITool): TechnicalInfo = kind.createInfo(tool.appSetting.getDefaultCPCode)

  def toMap: Map[String, Any] = params.map(p => p.id -> p.toMap).toMap
}
