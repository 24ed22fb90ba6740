/*
 * A DragTracer whose offset must pass a threshold of 5 before the drag starts.
 */
package ui

trait DragTracerForItemMoving extends DragTracer {
  dragPlayForStart = 5
}
