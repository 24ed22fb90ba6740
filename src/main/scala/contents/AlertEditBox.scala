package contents

/** Choices shared by the alert editors (rate alerts, comment alerts). */
object AlertEditBox {
  /** Alert sound on/off: id "0" is off, any other id plays the chosen sound (soundKind). */
  val soundKindItems: Seq[(String, String)] = Seq("0" -> "鳴らさない", "1" -> "鳴らす")
}
