/*
 * Carries two read-only flags, dontApplyCp and dontApplyAshiType, fixed at construction.
 */
package contents

class ChartTemplateApplySetting(val dontApplyCp:Boolean,val dontApplyAshiType:Boolean) {

}
