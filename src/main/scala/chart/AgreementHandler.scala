/*
 * execute runs func only until cancel is called; afterwards it does nothing.
 */
package chart

trait AgreementHandler {
  private var isCanceled = false
  final def cancel() {
    isCanceled = true
  }

  def func()
  final def execute(): Unit = if (!isCanceled) func
}
