package ui

/**
 * Marker type: RadioGroup unchecks only siblings of this type.
 */
trait RadioToggler extends Toggler
