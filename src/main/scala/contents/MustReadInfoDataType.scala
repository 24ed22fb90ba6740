/*
 * Defines the two codes sent as informationDataType when a notice's detail is requested.
 */
package contents

sealed abstract class MustReadInfoDataType(val code: String)

object MustReadInfoDataType {
  // タグ有り情報取得
  case object Tagged extends MustReadInfoDataType("1")
  // タグ無し情報取得
  case object Untagged extends MustReadInfoDataType("0")
}
