/*
 * Defines the seven directions a pulldown can open in and the direction each flips to when it
 * would leave the screen. It also defines a Popupper mixin that lets a component open popups
 * anchored to itself. popup wraps a plain Compo in a default Popup, pulldown takes a prepared
 * Popup, and both use showAsPulldown's defaults for screen overflow, offset and scaling.
 */
package ui

object Popupper {
  sealed abstract class Direction
  case object Upward extends Direction
  case object Downward extends Direction
  case object DownwardRight extends Direction
  case object Right extends Direction
  case object Left extends Direction
  case object DownwardCenter extends Direction
  case object UpwardCenter extends Direction

  /**
   * DownwardRight has no right-aligned upward counterpart, so it flips to plain Upward.
   */
  val reverseDirectionMap:Map[Direction,Direction] = Map(
    Upward -> Downward,
    Downward -> Upward,
    DownwardRight -> Upward,
    Right -> Left,
    Left -> Right,
    DownwardCenter -> UpwardCenter,
    UpwardCenter -> DownwardCenter
  )
}

/**
  *  PopupRootの機能に加え、自身がsubcompoとして組み込まれているcomposerの機能を利用可能であることが条件なPopup実装。
  *  実態的にはcomposerのZ-Orderを加味してポップアップの管理をする必要がある。
  */ 
trait Popupper extends Compo with PopupRoot {
  /**
    *  汎用のポップアップを表示する
    */
  def popup(c:Compo,style:Popupper.Direction = Popupper.Downward):Unit =
    showAsPulldown(this,new Popup(c),style)
  /**
    *  ドロップダウンリストなどPopupクラスを生成した上で呼び出し元でいくつか調整したい場合の呼び出し
    */
  def pulldown(pop:Popup,style:Popupper.Direction = Popupper.Downward):Unit = 
    showAsPulldown(this,pop,style)
}
