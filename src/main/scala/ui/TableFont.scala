/*
 * Maps a size name (large, medium or small) to a set of table fonts and two line heights. The
 * class starts in medium because setSizeType runs during construction; each later call replaces
 * all font suppliers and both heights together. Fonts are stored as functions, so each call
 * fetches the font from Fonts at that moment.
 */
package ui

import app.{FontInfo, Fonts}

object TableFont {
    val LARGE = "large"
    val MEDIUM = "medium"
    val SMALL = "small"
  }

  class TableFont {
    protected var _sizeType:String =_
    var columnHeaderFont: () => FontInfo = _
    var regularFont: () => FontInfo = _
    var regularJpFont: () => FontInfo = _
    var regularJpLongFont: () => FontInfo = _
    var numberFont: () => FontInfo = _
    var sideFont: () => FontInfo = _
    var editValueFont: () => FontInfo = _
    var editUnitFont: () => FontInfo = _
    var regularLineHeight = 0
    var midashiLineHeight = 0
  
    // Class-body statements run in order, so this must stay below the fields; above them, the = 0
    // initialisers would reset the heights it sets.
    setSizeType(TableFont.MEDIUM)  
          
    /**
     * The name is stored even when no case matches, so getSizeType can report an unknown name
     * while the earlier fonts remain; e.g. SMALL gives heights 28 and 22.
     */
    def setSizeType(sizeType: String): Unit = {
      _sizeType = sizeType
  
      // unknown size types leave the current fonts and heights unchanged
      _sizeType match {
        case TableFont.LARGE =>
          columnHeaderFont = () => Fonts('M13)
          regularFont = () => Fonts('M15)
          regularJpFont = () => Fonts('M14)
          regularJpLongFont = () => Fonts('M13)
          numberFont =  () => Fonts('M13)
          sideFont =  () => Fonts('M14)
          editValueFont = () => Fonts('A20)
          editUnitFont = () => Fonts('M15)
          regularLineHeight = 40
          midashiLineHeight = 34
        case TableFont.MEDIUM =>
          columnHeaderFont = () => Fonts('M11)
          regularFont = () => Fonts('M13)
          regularJpFont = () => Fonts('M12)
          regularJpLongFont = () => Fonts('M11)
          numberFont = () => Fonts('M11)
          sideFont = () => Fonts('M12)
          editValueFont = () => Fonts('A18)
          editUnitFont = () => Fonts('M13)
          regularLineHeight = 34
          midashiLineHeight = 26
        case TableFont.SMALL =>
          columnHeaderFont = () => Fonts('M9)
          regularFont = () => Fonts('M11)
          regularJpFont = () => Fonts('M10)
          regularJpLongFont = () => Fonts('M9)
          numberFont = () => Fonts('M9)
          sideFont = () => Fonts('M10)
          editValueFont = () => Fonts('A15)
          editUnitFont = () => Fonts('M11)
          regularLineHeight = 28
          midashiLineHeight = 22
        case _ =>
      }
    }
  
    def getSizeType(): String = _sizeType
  }
