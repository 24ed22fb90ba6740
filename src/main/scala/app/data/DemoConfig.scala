/*
 * Holds an empty configuration map whose values may be of any type.
 */
package app.data

object DemoConfig {
	val config=Map.empty[String, Any]
}
