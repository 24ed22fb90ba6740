/*
 * Enables isNeedPaint so doPaint calls paint for this compo.
 */
package ui

//--------------------
// Behavior: Paintable
//--------------------

trait Paintable extends Compo {
  isNeedPaint = true
}
