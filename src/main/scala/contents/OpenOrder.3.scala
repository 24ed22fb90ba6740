package contents

import util._
import desktop._

/**
 * No own members; on conflicts, traits listed later override earlier ones.
 */
class OpenOrder extends Log with EmptySettinger with FitModeContent with OptionSettingListener
	with ScalableWindowContent with AnalyzeMousePosContent with AutoSavableOnClose {
}
