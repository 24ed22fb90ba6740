package util

/** Implicit helpers of the util package; the importers use none at present. */
object Implicits {
}
