/*
 * Toggles a masked flag on each click and paints one of four icon frames, chosen by that flag and
 * the enabled state, sized to the icon plus padding.
 */
package ui

class MaskEyeButton(_id: Symbol) extends IconStyle {
  id = _id

  styleId = 'eye_button

  padding(0, 0, 0, 0)

  var isMask = true

  override def fireEvent(event: Event): Unit = {
    event.name match {
      case Symbol("click") =>
        // Flipped before the parent handles the event, so any listener it notifies already sees
        // the new state.
        isMask = !isMask
      case _ =>
    }
    super.fireEvent(event)
  }

  onMeasure = () => (icon.getIconWidth + padding.left_right,
    icon.getIconHeight + padding.top_bottom)

  // icon frames: 0 masked, 1 unmasked, 2 masked disabled, 3 unmasked disabled
  override def paint(g: UI.Graph): Unit = {
    (isMask, isEnabled) match {
      case (true, true) => icon(0).paintIcon(tool.swing, g.sg, padding.left, padding.top)
      case (false, true) => icon(1).paintIcon(tool.swing, g.sg, padding.left, padding.top)
      case (true, false) => icon(2).paintIcon(tool.swing, g.sg, padding.left, padding.top)
      case (false, false) => icon(3).paintIcon(tool.swing, g.sg, padding.left, padding.top)
    }
  }
}
