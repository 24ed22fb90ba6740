package app

import java.awt.image.BufferedImage
import javax.swing.ImageIcon
import scala.collection.mutable
import util.Log

/**
 * Image registry. Id `x` is the resource /img/x.png (frame 0); further frames are /img/x_1.png,
 * /img/x_2.png, ... An id without a resource gives a blank 16x16 image and a log line.
 */
object Images extends Log {
  logTitle = "Images"

  private val cache = mutable.HashMap.empty[Symbol, Icon]

  def apply(id: Symbol): Icon = synchronized {
    cache.getOrElseUpdate(id, load(id.name))
  }

  private def frame(path: String): Option[ImageIcon] =
    Option(getClass.getResource(path)).map(new ImageIcon(_))

  private def load(name: String): Icon = {
    val first = frame(s"/img/$name.png")
    if (first.isEmpty) info(s"not found image id=$name")
    val rest = Iterator.from(1).map(n => frame(s"/img/${name}_$n.png")).takeWhile(_.isDefined).flatten
    new Icon((first.getOrElse(new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))) +: rest.toIndexedSeq))
  }
}
