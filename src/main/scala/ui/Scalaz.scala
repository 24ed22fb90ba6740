package ui

/** Imported with import Scalaz._ by the editors; nothing in it is used at present. */
object Scalaz {
}
