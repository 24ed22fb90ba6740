/*
 * Shared java.awt cursors: the default pointer, the eight edge and corner resize directions, a
 * hand and a move cursor, each built once when the object is first used.
 */
package ui

import java.awt.{ Cursor => C }

object Cursor {
  val Default = C.getDefaultCursor()
  val ResizeNW = new C(C.NW_RESIZE_CURSOR)
  val ResizeN = new C(C.N_RESIZE_CURSOR)
  val ResizeNE = new C(C.NE_RESIZE_CURSOR)
  val ResizeW = new C(C.W_RESIZE_CURSOR)
  val ResizeE = new C(C.E_RESIZE_CURSOR)
  val ResizeSW = new C(C.SW_RESIZE_CURSOR)
  val ResizeS = new C(C.S_RESIZE_CURSOR)
  val ResizeSE = new C(C.SE_RESIZE_CURSOR)
  val Hand = new C(C.HAND_CURSOR)
  val Move = new C(C.MOVE_CURSOR)
}
