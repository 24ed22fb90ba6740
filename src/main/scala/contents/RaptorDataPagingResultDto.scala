package contents

import raptor.RInt

/**
 * Paging part of a paged search reply ("pagingResultDto").
 */
class RaptorDataPagingResultDto(val count: RInt, val totalCount: RInt, val pageIndex: RInt, val pageRowSize: RInt,
  val totalPageCount: RInt, val currentRowFrom: RInt, val currentRowTo: RInt)
