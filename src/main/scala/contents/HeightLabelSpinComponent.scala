package contents

/** The label-and-spinner input of the quick-order simple layout. */
object HeightLabelSpinComponent {
  /** Width the simple layout adds beside the buttons for the spin label. */
  val WIDTH = 60
}
