package ui

/** Implicit helpers of the ui package; the importers use none at present. */
object Implicits {
}
