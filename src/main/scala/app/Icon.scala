package app

import java.awt.Image
import javax.swing.ImageIcon

/**
 * An image of one or more frames: 0 normal, 1 pressed, 2 disabled, 3 rollover for buttons, or the
 * frames of an animation. A frame that is not there falls back to frame 0.
 */
class Icon(frames: IndexedSeq[ImageIcon]) {
  def img: javax.swing.Icon = frames(0)
  def getImage: Image = frames(0).getImage
  def getIconWidth(): Int = frames(0).getIconWidth
  def getIconHeight(): Int = frames(0).getIconHeight
  def other: Seq[ImageIcon] = frames.tail

  def apply(n: Int): ImageIcon = if (n >= 0 && n < frames.length) frames(n) else frames(0)

  /** The frame for the compo's state: pressed 1, rollover while enabled 3, disabled 2, else 0. */
  def apply(c: ui.Compo): ImageIcon =
    apply(if (c.isPress) 1 else if (c.isRollover && c.isEnabled) 3 else if (!c.isEnabled) 2 else 0)
}
