/*
 * Provides the indicator arithmetic: converters from bars to oldest-first Double arrays, moving
 * averages, deviation, RSI, Ultimate Oscillator, parabolic SAR and zigzag. Each calculator returns
 * an array as long as its input, holding NaN where history is too short. toMain aligns a value
 * series from another bar series onto the main bars' times.
 */
package chart.technical

import raptor.RCPrice4

/**
 * 指標計算の部品。配列はすべて古い足から新しい足の順（index 0 が最古）、値が無い所は NaN。
 */
object Calc {
  type Bars = collection.IndexedSeq[RCPrice4]

  /** 新しい順の足を古い順にする */
  def oldestFirst(data: Bars): IndexedSeq[RCPrice4] = data.reverseIterator.toIndexedSeq

  def closes(b: IndexedSeq[RCPrice4]) = b.map(_.fclose).toArray
  def highs(b: IndexedSeq[RCPrice4]) = b.map(_.fhigh).toArray
  def lows(b: IndexedSeq[RCPrice4]) = b.map(_.flow).toArray

  /** 単純移動平均 */
  def sma(x: Array[Double], n: Int): Array[Double] = {
    val r = Array.fill(x.length)(Double.NaN)
    var sum = 0.0
    var cnt = 0
    for (i <- x.indices) {
      // A NaN gap restarts the window, so n further valid values are needed before output resumes.
      if (x(i).isNaN) { sum = 0; cnt = 0 }
      else {
        sum += x(i); cnt += 1
        // With n = 3 and x = 1, 2, 3, 4, index 2 gives 6 / 3 = 2.0 and index 3 gives (10 - 1) / 3
        // = 3.0. x(i - n) is reached only after n + 1 consecutive valid values.
        if (cnt > n) { sum -= x(i - n); cnt = n }
        if (cnt == n) r(i) = sum / n
      }
    }
    r
  }

  /** 指数平滑移動平均。最初の n 個の単純平均を起点にする */
  def ema(x: Array[Double], n: Int): Array[Double] = {
    val r = Array.fill(x.length)(Double.NaN)
    val s = x.indexWhere(!_.isNaN)
    // Seeds at the first valid value; a NaN after the seed carries through every later value of
    // the recursion. With n = 3 the factor a is 0.5.
    if (s >= 0 && s + n <= x.length) {
      val a = 2.0 / (n + 1)
      r(s + n - 1) = x.slice(s, s + n).sum / n
      for (i <- s + n until x.length) r(i) = a * x(i) + (1 - a) * r(i - 1)
    }
    r
  }

  /** 母標準偏差（n 本） */
  def stdev(x: Array[Double], n: Int): Array[Double] = {
    val m = sma(x, n)
    Array.tabulate(x.length) { i =>
      // Only where sma has a value, so the window always covers n valid points.
      if (m(i).isNaN) Double.NaN
      else math.sqrt((i - n + 1 to i).map(j => (x(j) - m(i)) * (x(j) - m(i))).sum / n)
    }
  }

  /** n 本の最高値・最安値の中値 */
  def midHL(h: Array[Double], l: Array[Double], n: Int): Array[Double] =
    Array.tabulate(h.length) { i =>
      if (i < n - 1) Double.NaN
      else ((i - n + 1 to i).map(h).max + (i - n + 1 to i).map(l).min) / 2
    }

  /** Wilder の RSI */
  def rsi(c: Array[Double], n: Int): Array[Double] = {
    val r = Array.fill(c.length)(Double.NaN)
    if (c.length > n) {
      val d = Array.tabulate(c.length)(i => if (i == 0) 0.0 else c(i) - c(i - 1))
      // The seed averages d(1) to d(n); d(0) is never used, and the first RSI lands at index n.
      var g = (1 to n).map(i => d(i) max 0).sum / n
      var l = (1 to n).map(i => (-d(i)) max 0).sum / n
      // A flat or all-rising window has zero loss and gives 100. For example, g = 1 and l = 0.5
      // gives 100 - 100 / 3 ≈ 66.67.
      def v = if (l == 0) 100.0 else 100 - 100 / (1 + g / l)
      r(n) = v
      for (i <- n + 1 until c.length) {
        g = (g * (n - 1) + (d(i) max 0)) / n
        l = (l * (n - 1) + ((-d(i)) max 0)) / n
        r(i) = v
      }
    }
    r
  }

  /** Ultimate Oscillator（期間 n1 < n2 < n3、重み 4:2:1） */
  def ultimate(b: IndexedSeq[RCPrice4], n1: Int, n2: Int, n3: Int): Array[Double] = {
    val bp = Array.fill(b.length)(Double.NaN)
    val tr = Array.fill(b.length)(Double.NaN)
    for (i <- 1 until b.length) {
      val pc = b(i - 1).fclose
      // Buying pressure and true range both use the previous close, so index 0 stays NaN.
      bp(i) = b(i).fclose - (b(i).flow min pc)
      tr(i) = (b(i).fhigh max pc) - (b(i).flow min pc)
    }
    def avg(n: Int, i: Int) = {
      val t = (i - n + 1 to i).map(tr).sum
      // A window with zero true range gives 0 instead of dividing by zero.
      if (t == 0) 0.0 else (i - n + 1 to i).map(bp).sum / t
    }
    val m = n1 max n2 max n3
    Array.tabulate(b.length) { i =>
      // Output starts at the longest period, so every window starts at index 1 or later and never
      // touches the NaN at index 0.
      if (i < m) Double.NaN else 100 * (4 * avg(n1, i) + 2 * avg(n2, i) + avg(n3, i)) / 7
    }
  }

  /** パラボリック SAR */
  def parabolic(h: Array[Double], l: Array[Double], c: Array[Double], step: Double, maxAf: Double): Array[Double] = {
    val r = Array.fill(h.length)(Double.NaN)
    if (h.length >= 2) {
      // The starting trend comes from comparing the first two closes.
      var up = c(1) >= c(0)
      var sar = if (up) l(0) else h(0)
      var ep = if (up) h(0) else l(0)
      var af = step
      for (i <- 1 until h.length) {
        sar = sar + af * (ep - sar)
        if (up) {
          // In an uptrend SAR is capped by the previous two lows. A low below SAR flips the trend,
          // moves SAR to the extreme point and resets the factor.
          sar = (sar min l(i - 1)) min (if (i >= 2) l(i - 2) else l(i - 1))
          if (l(i) < sar) { up = false; sar = ep; ep = l(i); af = step }
          else if (h(i) > ep) { ep = h(i); af = (af + step) min maxAf }
        } else {
          sar = (sar max h(i - 1)) max (if (i >= 2) h(i - 2) else h(i - 1))
          if (h(i) > sar) { up = true; sar = ep; ep = h(i); af = step }
          else if (l(i) < ep) { ep = l(i); af = (af + step) min maxAf }
        }
        r(i) = sar
      }
    }
    r
  }

  /**
   * ジグザグ。直近の高値（安値）から rate（0.01 = 1%）以上戻したら、その高値（安値）を転換点とする。
   * 転換点以外は NaN。最後の高値（安値）は未確定の転換点として置く。
   */
  def zigzag(h: Array[Double], l: Array[Double], rate: Double): Array[Double] = {
    val r = Array.fill(h.length)(Double.NaN)
    if (h.nonEmpty) {
      var dir = 0
      // dir 0 means no pivot is confirmed yet; -1 means a high was confirmed and a low is sought;
      // 1 means the reverse.
      var hiIdx, loIdx = 0
      for (i <- 1 until h.length) {
        if (h(i) > h(hiIdx) && dir >= 0) hiIdx = i
        if (l(i) < l(loIdx) && dir <= 0) loIdx = i
        // With rate 0.01 and a tracked high of 100, a later low under 99 confirms that high, and
        // the low search restarts at i.
        if (dir >= 0 && hiIdx < i && l(i) < h(hiIdx) * (1 - rate)) {
          if (dir == 0 && loIdx < hiIdx) r(loIdx) = l(loIdx)
          r(hiIdx) = h(hiIdx); dir = -1; loIdx = i
        } else if (dir <= 0 && loIdx < i && h(i) > l(loIdx) * (1 + rate)) {
          if (dir == 0 && hiIdx < loIdx) r(hiIdx) = h(hiIdx)
          r(loIdx) = l(loIdx); dir = 1; hiIdx = i
        }
      }
      // Places the pending extreme in the current direction as a provisional pivot.
      if (dir > 0) r(hiIdx) = h(hiIdx) else if (dir < 0) r(loIdx) = l(loIdx)
    }
    r
  }

  /**
   * 別系列（src、新しい順）の値を、main（新しい順）の各足の時刻に並べ直す。
   * main の足には、その時刻以前で最も新しい src の足の値を当てる。
   */
  def toMain(main: Bars, src: Bars, v: collection.IndexedSeq[Double]): IndexedSeq[Double] = {
    var j = 0
    main.map { b =>
      if (b == null) Double.NaN
      else {
        // Both series are newest first, so j only moves forward and the walk is linear. Null src
        // bars are skipped, and so are those newer than the main bar.
        while (j < src.length && (src(j) == null || src(j).logTime > b.logTime)) j += 1
        // v is indexed like src, so it must follow src's order and length.
        if (j < src.length) v(j) else Double.NaN
      }
    }.toIndexedSeq
  }
}
