package app

import contents.{CommentDisplayType, CommentLocationType, CommentTimingType}
import raptor.{CP, RCAshiType, RDateTime, RDecimal, RTime}
import sound.PlayInfo

/**
 * A comment or alert on a chart. time is when it was placed (insertDate); tickTime is the daily
 * time of a Repeat comment (repeatTime). rate is null unless location is Rate.
 */
case class CommentData(key: Long, cp: CP, time: RDateTime, display: CommentDisplayType, comment: String,
                       location: CommentLocationType, chartX: Double, chartY: Double, timing: CommentTimingType,
                       rate: RDecimal, commentAttr: CommentAttr, rateLabelAttr: CommentAttr, tickTime: RTime,
                       alertBeforeMinutes: Int, soundKind: Int, playInfo: PlayInfo, displayAllAshi: Boolean,
                       displayAshi: Set[RCAshiType]) {
  def insertDate: RDateTime = time
  def repeatTime: RTime = tickTime

  /** The date the list shows: none for a Repeat comment, whose list row shows repeatTime. */
  def insertDateForList: Option[RDateTime] =
    if (location == CommentLocationType.Repeat) None else Some(insertDate)
}
