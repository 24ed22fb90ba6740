/*
 * Gives every raptor value a package-private text slot, which is null until it is set.
 */
package raptor

trait RValue {
	private[raptor] var bakText:String = null
}
