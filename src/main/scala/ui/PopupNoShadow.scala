/*
 * Marks content that PopupRoot shows without a drop shadow.
 */
package ui

trait PopupNoShadow extends Compo
