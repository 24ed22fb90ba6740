/*
 * Defines seven visual states of a button and ties each one to an image slot and to three style
 * colour keys. Buttons rebuild their per-state colour maps from a Style whenever the style
 * changes, then look up colours by their current state.
 */
package ui

abstract class ButtonState(val name: String)
object ButtonState {
	case object Hover extends ButtonState("hover")
	case object Click extends ButtonState("click")
	case object Normal extends ButtonState("normal")
	case object Select extends ButtonState("select")
	case object Disable extends ButtonState("disable")
	case object SelectClick extends ButtonState("select_click")
	case object SelectDisable extends ButtonState("select_disable")
	
	/**
	 * The order here fixes image indices: Normal is 0, Hover 1, Click 2, Select 3, SelectClick 4,
	 * SelectDisable 5, Disable 6.
	 */
	val values = Seq[ButtonState](Normal, Hover, Click, Select, SelectClick, SelectDisable, Disable)
	/**
	 * Gives None for a name no state uses.
	 */
	def get(name: String) = values.find(_.name == name)
	
	private val mapToImageIndices = values.zipWithIndex.toMap
	@inline def imageIndexOf(state: ButtonState) = mapToImageIndices(state)
	
	/**
	 * Keys take the form fg_ plus the state name, e.g. 'fg_select_click for SelectClick.
	 */
	private val fgSymbolToState = values.map(s => Symbol(s"fg_${s.name}") -> s).toMap
	private val bgSymbolToState = values.map(s => Symbol(s"bg_${s.name}") -> s).toMap
	private val borderSymbolToState = values.map(s => Symbol(s"border_${s.name}") -> s).toMap
	
	def buildFgColorMap(style: Style) =
		// Option drops states whose key asColor returns as null, so the map holds only colours the
		// style defines.
		for ((k, state) <- fgSymbolToState; color <- Option(style.asColor(k))) yield (state, color)
		
	def buildBgColorMap(style: Style) =
		for ((k, state) <- bgSymbolToState; color <- Option(style.asColor(k))) yield (state, color)
		
	def buildBorderColorMap(style: Style) =
		for ((k, state) <- borderSymbolToState; color <- Option(style.asColor(k))) yield (state, color)
}
