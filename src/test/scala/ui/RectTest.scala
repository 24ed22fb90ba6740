package ui

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Rect and Size carry every compo's client and clip area, so layout and painting rest on them. */
class RectTest {
  @Test def edgesAndCentre(): Unit = {
    val r = Rect(10, 20, 30, 40)
    assertEquals((40, 60, 25, 40), (r.x2, r.y2, r.cx, r.cy))
    r.top = 30 // the bottom stays
    assertEquals((30, 30), (r.y, r.h))
    r.left = 0 // the right stays
    assertEquals((0, 40), (r.x, r.w))
  }

  @Test def containsIsHalfOpen(): Unit = {
    val r = Rect(0, 0, 10, 10)
    assertTrue(r.contains(0, 0)); assertTrue(r.contains(9, 9))
    assertFalse(r.contains(10, 5)); assertFalse(r.contains(5, 10))
    assertTrue(r.contains(Rect(2, 2, 8, 8))); assertFalse(r.contains(Rect(2, 2, 9, 8)))
  }

  @Test def crossAndClip(): Unit = {
    val a = Rect(0, 0, 10, 10)
    assertFalse(a.isCross(Rect(10, 0, 5, 5))) // touching edges do not overlap
    assertTrue(a.isCross(Rect(9, 9, 5, 5)))
    assertEquals("r(5,2)-(5,6)", Rect(a).clip(Rect(5, 2, 20, 6)).toString)
    assertEquals("r(0,0)-(10,10)", a.toString) // Rect(r) copies
  }

  @Test def subTransAndDistance(): Unit = {
    val r = Rect(0, 0, 100, 50).sub(new Border(1, 2, 3, 4)).trans(10, 10)
    assertEquals("r(11,12)-(96,44)", r.toString)
    assertEquals(0.0, r.distance(20, 20))
    assertEquals(5.0, Rect(0, 0, 10, 10).distance(13, 14))
  }

  @Test def posAndSizeAreLiveViews(): Unit = {
    val r = Rect(1, 2, 3, 4)
    r.pos(7, 8)
    r.size.set(0, 0)
    assertEquals("r(7,8)-(0,0)", r.toString)
    r.size(Size(5, 6))
    assertEquals((5, 6), r.size.asTuple2)
    assertEquals("r(0,0)-(5,6)", r.home().toString)
    val s = Size()
    s(3, 4)
    assertEquals((3, 4), (s.w, s.h))
  }
}
