/*
 * Wraps a JToolTip so a CustomTooltiper supplies both its preferred size and its painting of the
 * tip text.
 */
package ui

import java.awt._
import javax.swing.JToolTip

class CustomToolTip( customTooltiper:CustomTooltiper ) extends JToolTip
{
    setOpaque(true)
    setBorder(null)
    override def getPreferredSize() : Dimension = {
        return customTooltiper.getPreferredSize
    }
    override def paintComponent( g:Graphics ){
        customTooltiper.paintComponent( g, getTipText() )
    }
}
