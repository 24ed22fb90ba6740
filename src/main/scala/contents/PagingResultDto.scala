package contents

import raptor._

//
//ページング処理結果Dto
//
class PagingResultDto(
  val count: RInt             //処理件数
, val totalCount: RInt        //総件数
, val pageIndex: RInt         //ページ番号
, val pageRowSize: RInt       //ページ行数
, val totalPageCount: RInt    //総ページ数
, val currentRowFrom: RInt    //開始行
, val currentRowTo: RInt      //終了行
)
