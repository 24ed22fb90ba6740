/*
 * Picks the background, border and icon for a toggler from its style, trying the most specific
 * state first. For a checked item, the order is pressed, then rollover, then plain select. If none
 * of those keys is set, the unchecked press and rollover keys are tried, and finally the
 * component's own background or border.
 */
package ui
import app._
import java.awt.Color

trait ToggleStyle extends StyleCompo with Toggler with Rolloverable {
  def bgColor: Color = {
    if ( isCheck ) {
      if ( isPress )
        // A return inside foreach leaves bgColor with the first non-null color found.
        Option(style.asColor('select_press)).foreach(return _)
      if ( isRollover )
        Option(style.asColor('select_rollover)).foreach(return _)
      Option(style.asColor('select)).foreach(return _)
    }
    if ( isPress )
      Option(style.asColor('press)).foreach(return _)
    if ( isRollover )
      Option(style.asColor('rollover)).foreach(return _)
    background
  }
  
  def borderColor: Color = {
    if ( isCheck ) {
      if ( isPress )
        Option(style.asColor('select_press_border)).foreach(return _)
      if ( isRollover )
        Option(style.asColor('select_rollover_border)).foreach(return _)
      Option(style.asColor('select_border)).foreach(return _)
    }
    if ( isPress )
      Option(style.asColor('press_border)).foreach(return _)
    if ( isRollover )
      Option(style.asColor('rollover_border)).foreach(return _)
    border
  }
  
  def icon: Icon = {
    if ( isCheck ) {
      Option(style.asImage('select_icon)).foreach(return _)
    }
    style.asImage('icon)
  }
}
