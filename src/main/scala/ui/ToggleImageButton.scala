/*
 * A toggle button that loads its state image set on each style change, sizes itself around one
 * icon plus margin and padding, and paints the state colours inside the padding before drawing the
 * image for the current state.
 */
package ui

import app.Images

class ToggleImageButton(imageId: Symbol) extends FullStateToggleButton {
	/**
	 * Stays null until onChangeStyle runs, so measuring and painting need a style applied first.
	 */
	var images: app.Icon = _
	
	val iconMargin = 4
	
	padding(2, 2, 2, 2)
	onMeasure = { () =>
		(images.getIconWidth + iconMargin * 2 + padding.left_right,
			images.getIconHeight + iconMargin * 2 + padding.top_bottom)
	}
	
	override def onChangeStyle {
		super.onChangeStyle
		images = Images(imageId)
	}
	
	override def paint(g: UI.Graph) {
		val (x, y, w, h) = (padding.left, padding.top, client.w - padding.left_right, client.h - padding.top_bottom)
		
		bgColor foreach { color =>
			g.color = color
			g.fillRoundRect(x, y, w, h)
		}
		
		borderColor foreach { color =>
			g.color = color
			g.drawRoundRect(x, y, w, h)
		}
		
		// The image index follows ButtonState's order.
		g.draw(images(ButtonState.imageIndexOf(state)), 0, 0, client.w, client.h, Style.CENTER, Style.CENTER)
	}
}
