package contents

import raptor.RInt
import raptor.RDecimal
import raptor.RDateTime

/** 口座振替情報取得DTO */
class BondTransferDtoGet(
  val fxBondWithdrawalPossibleAmount: RInt,
  val cfdBondWithdrawalPossibleAmount: RInt,
  val cfdCmdBondWithdrawalPossibleAmount: Option[RInt],
  val fxValidRatio: RDecimal,
  val cfdValidRatio: RDecimal,
  val cfdCmdValidRatio: Option[RDecimal],
  val dateTime: RDateTime)
