package app

import java.awt.{GraphicsEnvironment, Toolkit}

/** Scale of the screen against the 96 dpi that the default window sizes are designed for. */
object DPIManager {
  lazy val defaultScale: Double =
    if (GraphicsEnvironment.isHeadless) 1.0
    else math.max(1.0, Toolkit.getDefaultToolkit.getScreenResolution / 96.0)
}
