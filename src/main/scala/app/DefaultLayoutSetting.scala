package app

import raptor.RDefaultLayoutType

/** The layout chosen for a first start: desktop PC (full HD) or notebook. */
class DefaultLayoutSetting(var layoutType: RDefaultLayoutType = RDefaultLayoutType.DESKTOP) {
  def getLayoutType: RDefaultLayoutType = layoutType
}
