/*
 * Marker type that CheckGroup matches to find the togglers it unchecks.
 */
package ui

trait CheckToggler extends Toggler
