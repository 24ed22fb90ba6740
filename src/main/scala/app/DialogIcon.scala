package app

import javax.swing.ImageIcon
import util.Config

/** Icons of the message dialogs, read from the resources AppConfig names. */
object DialogIcon {
  lazy val question: javax.swing.Icon = new ImageIcon(getClass.getResource(Config("dlgQuestionIcon").toString))
}
