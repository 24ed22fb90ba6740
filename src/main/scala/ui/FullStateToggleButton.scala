/*
 * A toggle button that folds its selected, pressed, rollover and enabled flags into one
 * ButtonState, which picks fill and border colours from maps rebuilt on each style change. A click
 * selects the button and fires a 'selected event; a Group container listens for that event and
 * clears its other buttons.
 */
package ui

import java.awt.Color

class FullStateToggleButton extends StyleCompo with Tooltiper {
	var selected = false
	val checkableOnce = true
	
	var fgColorMap = Map.empty[ButtonState, Color]
	var bgColorMap = Map.empty[ButtonState, Color]
	var borderColorMap = Map.empty[ButtonState, Color]
	
	styleId = 'fullstate
	
	override def fireEvent(event: Event) {
		event.name match {
			case 'click =>
				// Because checkableOnce is true, a click only ever selects. The 'selected event is
				// fired before the click reaches the superclass.
				selected = if (checkableOnce) true else !selected
				fireEvent(new Event('selected, this))
			case _ =>
		}
		super.fireEvent(event)
	}
	
	/**
	 * Selected-while-disabled is checked first; when enabled, selection outranks press and press
	 * outranks rollover. E.g. enabled, selected and pressed gives SelectClick.
	 */
	def state =
		if (!isEnabled && selected) ButtonState.SelectDisable
		else if (isEnabled) {
			if (selected && isPress) ButtonState.SelectClick
			else if (selected) ButtonState.Select
			else if (isPress) ButtonState.Click
			else if (isRollover) ButtonState.Hover
			else ButtonState.Normal
		} else ButtonState.Disable
		
		
	override def onChangeStyle() {
		// The parent runs first so the maps below are built from the newly applied style.
		super.onChangeStyle
		fgColorMap = ButtonState.buildFgColorMap(style)
		bgColorMap = ButtonState.buildBgColorMap(style)
		borderColorMap = ButtonState.buildBorderColorMap(style)
	}
	
	/**
	 * Falls back to the plain component colour when the style has no entry for this state.
	 */
	def fgColor = fgColorMap.get(state) orElse Option(color)
	def bgColor = bgColorMap.get(state) orElse Option(background)
	def borderColor = borderColorMap.get(state) orElse Option(border)
	
	override def paint(g: UI.Graph) {
		val (x, y, w, h) = (0, 0, client.w, client.h)
		
		bgColor foreach { color =>
			g.color = color
			g.fillRoundRect(x, y, w, h)
		}
		
		borderColor foreach { color =>
			g.color = color
			g.drawRoundRect(x, y, w, h)
		}
		
	}
}

object FullStateToggleButton {
	trait Group extends Compo {
		// when one button gets selected, all other buttons of the group are deselected
		on('selected) { e =>
			e.target match {
				case button: FullStateToggleButton =>
					except(button) foreach (_.selected = false)
					repaint
				case _ =>
			}
		}
		
		/**
		 * Compares by reference (ne), so only the exact button passed in is left out.
		 */
		def except(self: FullStateToggleButton) = children collect {
			case b: FullStateToggleButton => b
		} filter (_ ne self)
		
		/**
		 * Sets the flags directly, so no 'selected event fires and no repaint is requested.
		 */
		def selectOnly(self: FullStateToggleButton) {
			self.selected = true
			except(self) foreach (_.selected = false)
		}
	}
}
