package ui

/** The painting context, for files that only import ui._ */
type Graph = UI.Graph

/** Horizontal alignment: Style.LEFT, Style.RIGHT or Style.CENTER. */
type AlignH = Int
