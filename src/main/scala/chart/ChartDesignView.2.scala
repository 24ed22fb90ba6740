package chart

import ui._
import Layout.RowList

/**
 * Mixin order matters: on conflicts PopupRoot wins over RowList, then StyleCompo.
 */
class ChartDesignView extends StyleCompo with RowList with PopupRoot {
}
