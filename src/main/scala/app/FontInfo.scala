package app

import java.awt.Font

/** A font and whether text in it is drawn antialiased. */
class FontInfo(val font: Font, val anti: Boolean)
