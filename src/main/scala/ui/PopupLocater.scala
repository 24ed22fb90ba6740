/*
 * Computes screen positions for popups. Each PopupLocation here builds a candidate rectangle from
 * a base point plus an alignment or an offset, then clamps it into a screen through fitPos. When
 * UI reports no screen, an unclamped point is returned instead. PopupRoot also calls adjustX and
 * adjustY directly to clamp a single axis.
 */
package ui

/**
  *  ポップアップ時の位置を決定するユーティリティ
  */

import java.awt.MouseInfo

object PopupLocater {
  /**
    *  コンポーネントの位置を指定矩形内にフィットする位置へ調整する
    */
  def fitPos(screen:Rect,popup:Rect):Position =
    Position(adjustX(screen,popup),adjustY(screen,popup))
  /**
    *  ウィンドウのx座標を指定スクリーンにフィットさせる
    */
  def adjustX(screen:Rect,popup:Rect):Int =
    // A popup wider than the screen cannot fit, so it keeps its own x rather than being pinned to
    // either edge.
    if(popup.w > screen.w)
      popup.x
    else {
      if(popup.left < screen.left) {
        screen.left
      } else if(popup.right > screen.right) {
        // Example, if right is x + w: a screen whose right edge is 1920 and a popup 300 wide
        // starting at 1800 overflow, so x becomes 1920 - 300 = 1620.
        screen.right - popup.w
      } else {
        popup.x
      }
    }
  /**
    *  ウィンドウのy座標を指定スクリーンにフィットさせる
    */
  def adjustY(screen:Rect,popup:Rect):Int =
    if(popup.h > screen.h)
      popup.y
    else {
      if(popup.top < screen.top) {
        screen.top
      } else if(popup.bottom > screen.bottom) {
        screen.bottom - popup.h
      } else {
        popup.y
      }
    }

  private[this] val _withMouse = new PopupLocation {
    def calcPosition(pw:Int,ph:Int):(Int,Int) = {
      // The pointer is read on every call, so this one shared instance can serve every popup, and
      // the screen used is the one under the pointer.
      val mouse = MouseInfo.getPointerInfo().getLocation()
      val popupRect = Rect(mouse.x,mouse.y,pw,ph)
      UI.currentScreenRect(mouse.x,mouse.y).map { screen =>
        val pos = fitPos(screen,popupRect)
        (pos.x,pos.y)
      }.getOrElse((mouse.x,mouse.y))
    }
  }

  /**
    *  マウスカーソルの位置に表示位置を決めるpopupLocationを生成する
    */
  def withMouse:PopupLocation = _withMouse

  /**
    *  基準座標(bx,by)をhalign/valignで指定された位置をポップアップの表示位置とするpopupLocationを生成する
    */
  def withAlign(bx:Int,by:Int,halign:Int = Style.LEFT,valign:Int = Style.TOP):PopupLocation = new PopupLocation {
    def calcPosition(pw:Int,ph:Int):(Int,Int) = {
      // halign must be LEFT, CENTER or RIGHT and valign TOP, CENTER or BOTTOM; any other value
      // throws a MatchError. Example: bx 500, pw 200 and CENTER give x 400.
      val _x = halign match {
        case Style.LEFT => bx
        case Style.CENTER => bx - pw / 2
        case Style.RIGHT => bx - pw
      }
      val _y = valign match {
        case Style.TOP => by
        case Style.CENTER => by - ph / 2
        case Style.BOTTOM => by - ph
      }
      val popupRect = Rect(_x,_y,pw,ph)
      // Clamps against UI.currentScreenRect rather than the screen under the base point; without a
      // screen the raw base point is returned, not the aligned one.
      UI.currentScreenRect.map { screen =>
        val pos = fitPos(screen,popupRect)
        (pos.x,pos.y)
      }.getOrElse((bx,by))
    }
  }

  /**
    *  ポップアップ表示する側が提供するオフセットと表示元のコンポーネントを元に位置を決定する
    *  オフセットは基準点からポップアップ表示枠左上へ伸びる差分ベクトルであることに注意
    */
  trait PopupOffsetter {
    def popupOffset:(Int,Int)
  }
  def withOffsetter(bx:Int,by:Int,offsetter:PopupOffsetter):PopupLocation = new PopupLocation {
    def calcPosition(pw:Int,ph:Int):(Int,Int) = {
      val (ox,oy) = offsetter.popupOffset
      // The offset is subtracted from the base point: base (100,50) with offset (10,20) puts the
      // popup's top-left at (90,30).
      val popupRect = Rect(bx - ox,by - oy,pw,ph)
      UI.currentScreenRect.map { screen =>
        val pos = fitPos(screen,popupRect)
        (pos.x,pos.y)
      }.getOrElse((bx,by))
    }
  }
  def withOffsetterOnBase(base:Compo,offsetter:PopupOffsetter,dx:Int = 0,dy:Int = 0):PopupLocation = {
    // The base point is the right edge of base's client area at half its height, shifted by dx/dy
    // and then converted to screen coordinates.
    val (lx,ly) = (base.client.w,base.client.h / 2)
    val (bx,by) = UI.convertToScreenPosition(base,lx + dx,ly + dy)
    withOffsetter(bx,by,offsetter)
  }

  /**
    *  コンポーネントの局所座標(lx,ly)をhalign/valignで指定された位置をポップアップの表示位置とするpopupLocationを生成する
    */
  def withAlignOnLocal(local:Compo,lx:Int,ly:Int,halign:Int = Style.LEFT,valign:Int = Style.TOP):PopupLocation = {
    val (bx,by) = UI.convertToScreenPosition(local,lx,ly)
    withAlign(bx,by,halign,valign)
  }
}
