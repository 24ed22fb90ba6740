/*
 * Checks two lookups. ColorTheme.style finds a key in the style itself or along its proto chain,
 * and otherwise returns the default the caller passes. SoundEffect.soundData returns a built-in
 * sound by id, the caller's own bytes or a local file for PlayInfo.LOCAL. It gives None when the
 * sound is muted or nothing is found.
 */
package app

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sound.{PlayInfo, SoundEffect}
import util.Config

/** Every compo paints from the active theme's style table; alerts play through SoundEffect. */
class ThemeAndSoundTest {
  @Test def styleLookupFallsBackThroughProtos(): Unit = {
    val button = ColorTheme.style(Symbol("button")).get
    // Passing null as the default means a found value can't be the fallback.
    assertEquals("#F7F7F7", button(Symbol("bg"), null))      // from _btn
    assertEquals("#333333", button(Symbol("color"), null))   // from _text, two protos away
    assertEquals("x", button(Symbol("noSuchKey"), "x"))
    assertEquals(None, ColorTheme.style(Symbol("noSuchStyle")))
    val err = ColorTheme.style(Symbol("err_text")).get // what a refused number or text input paints with
    assertEquals(("#D01010", "#FFE8E8"), (err(Symbol("color"), null), err(Symbol("bg"), null)))
  }

  @Test def soundDataIsBuiltInLocalOrNothingWhenMuted(): Unit = {
    // soundData looks built-in sounds up through Config, so the built-in settings must be added
    // first.
    Config.add(data.AppConfig.config)
    def info(mute: Boolean, id: String, path: String = "", bytes: Array[Byte] = null) = PlayInfo(mute, 1.0, id, path, bytes)
    val builtIn = SoundEffect.soundData(info(mute = false, "se01"))
    // A built-in sound is WAV data, whose first four bytes read RIFF.
    assertTrue(builtIn.exists(b => new String(b, 0, 4) == "RIFF"))
    assertEquals(None, SoundEffect.soundData(info(mute = true, "se01")))
    assertEquals(None, SoundEffect.soundData(info(mute = false, "noSuchSound")))
    val own = Array[Byte](1, 2, 3)
    // assertSame shows the caller's bytes are handed back as the same array object.
    assertSame(own, SoundEffect.soundData(info(mute = false, PlayInfo.LOCAL, bytes = own)).get)
    // A LOCAL sound whose file can't be read gives None.
    assertEquals(None, SoundEffect.soundData(info(mute = false, PlayInfo.LOCAL, path = "/no/such/file.wav")))
  }
}
