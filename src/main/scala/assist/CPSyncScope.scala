/*
 * Currency pair sync scopes with their setting codes and labels. get works out the scope a content
 * is in from its params and its window, and the refresh helpers call onCPSyncRefresh on each
 * CPSync content of a window or desktop.
 */
package assist

import desktop.{Content, Desktop, WindowCon}

/**
 * 通貨ペア連動の範囲。設定画面では code の文字列で param "cpSyncScope" に入る。
 */
sealed abstract class CPSyncScope(val code: String, val text: String)

object CPSyncScope {
  case object OFF extends CPSyncScope("off", "連動しない")
  case object IN_WINDOW extends CPSyncScope("window", "ウィンドウ内で連動")
  case object IN_TAB extends CPSyncScope("tab", "タブ内で連動")
  case object GROUPING extends CPSyncScope("grouping", "グループで連動")

  val values: Seq[CPSyncScope] = Seq(OFF, IN_WINDOW, IN_TAB, GROUPING)

  /**
   * An unknown or null code falls back to OFF.
   */
  def getByCode(s: String): CPSyncScope = values.find(_.code == s).getOrElse(OFF)

  /** 画面の今の連動範囲。グループ連動が最優先、次にウィンドウ、タブ。 */
  def get(c: Content): CPSyncScope = {
    if (c.param.get("useGrouping").contains("on")) GROUPING
    else Option(c.tool).flatMap(_.getWindowControlerOpt(c)) match {
      // cpSyncMode 1 means on; the window's own setting wins over the desktop's, and a content
      // with no tool or window is OFF.
      case Some(w) if w.cpSyncMode == 1 => IN_WINDOW
      case Some(w) if w.desktop != null && w.desktop.cpSyncMode == 1 => IN_TAB
      case _ => OFF
    }
  }

  def refreshInWindow(w: WindowCon): Unit = w.contents.foreach {
    case c: CPSync => c.onCPSyncRefresh
    case _ =>
  }

  def refreshInDesktop(d: Desktop): Unit = d.windows.foreach(refreshInWindow)

  def cpSyncScopeRow: RowValue = RowValue.radio(values.map(s => s.code -> s.text))
}
