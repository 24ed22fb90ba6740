/*
 * Declares an empty Swing object with no members.
 */
package ui

object Swing
{
}
