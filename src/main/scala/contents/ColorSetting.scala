/*
 * Wraps a setting string: a leading "#" parses to a color, anything else gives null; "special"
 * flags special.
 */
package contents

import java.awt.Color

trait ColorSetting {
  def color : Color
  def isSpecial: Boolean
}

object ColorSetting {
  def parse(s: String): ColorSetting = new ColorSetting{
    def color = {
      if(s.startsWith("#")) {
        util.ColorUtil.parse(s)
      } else {
        null
      }
    }
    def isSpecial = s == "special"
  }
}
