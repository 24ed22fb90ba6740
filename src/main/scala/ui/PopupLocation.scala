package ui

/**
  *  ポップアップ時の位置を決定するユーティリティ
  */

trait PopupLocation {
  /**
    *  ポップアップの実装が必要とする画面上の表示位置(x,y)を渡す
    */
  def calcPosition(pw:Int,ph:Int):(Int,Int)
}
