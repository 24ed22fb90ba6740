package app

import java.io.File
import sound.{PlayInfo, SoundEffect}
import ui._
import util.FileUtil

/**
 * Chooser of one alert sound: a radio row of the sound types (key -> text; "local" takes the
 * user's own WAV file through fileBtn), mute, volume (0..100) and a button that plays the choice
 * at masterVolume.
 */
class CommSound(types: Seq[Map[String, String]], masterVolume: () => Double) extends Compo {
  private var pathForLocal = ""

  val typeRad = new TypeRadio

  /** The radio row of the sound types. */
  class TypeRadio extends Compo with RadioGroup {
    val items: Seq[RadioItem] = for (m <- types; (k, text) <- m.toSeq) yield new RadioItem(Symbol(k), text)
    val fileBtn = new SButton('fileBtn, () => "参照...")
    val pathLabel = Label.laziness(() => new File(pathForLocal).getName)
    items.foreach { r =>
      r.isCheck = false
      append(r)
      if (r.id.name == PlayInfo.LOCAL) { r.append(fileBtn); r.append(pathLabel) }
    }
    items.headOption.foreach(_.isCheck = true)
    fileBtn.isEnabled = false
    Layout.setHorizontalLayoutTo(this, 12)
    on('onToggle) { _ => fileBtn.isEnabled = isEnabled && getTypeValue == PlayInfo.LOCAL }
    fileBtn.onClick { e =>
      if (fileBtn.isEnabled) FileUtil.showFileChooserForOpen("WAV", "wav")(tool.swing) { f =>
        pathForLocal = f.getPath
        CommSound.this.doLayoutImmidiate()
        CommSound.this.repaint()
      }
      e.consume()
    }
  }

  val mute = new CheckItem('mute, "ミュート")
  mute.isCheck = false
  val volume = new DecimalInput('volume, 3, 0)
  volume.spinMin = raptor.RDecimal(0)
  volume.spinMax = raptor.RDecimal(100)
  volume.setValue(Some(raptor.RDecimal(50)))
  val playBtn = new SButton('play, () => "再生")
  playBtn.onClick { e =>
    if (playBtn.isEnabled) SoundEffect.play(getAsPlayInfo, masterVolume())
    e.consume()
  }
  val settings = Layout.createHorizontal(8)
  settings.appendAll(mute, Label("音量"), volume, playBtn)

  append(typeRad)
  append(settings)
  Layout.setVerticalLayoutTo(this, 6)

  /** The key of the chosen type ("local" for the user's file). */
  def getTypeValue: String = typeRad.items.find(_.isCheck).map(_.id.name).getOrElse("")

  def getAsPlayInfo: PlayInfo = {
    val v = volume.getValueOrError(None).map(_.toDouble).getOrElse(50.0)
    PlayInfo(mute.isCheck, math.max(0, math.min(100, v)) / 100, getTypeValue, pathForLocal, null)
  }

  def set(p: PlayInfo): Unit = {
    typeRad.items.foreach(r => r.isCheck = r.id.name == p.builtInSoundId)
    pathForLocal = Option(p.pathForLocal).getOrElse("")
    mute.isCheck = p.mute
    volume.setValue(Some(raptor.RDecimal((p.volume * 100).round.toInt)))
    typeRad.fileBtn.isEnabled = isEnabled && p.isLocal
    repaint()
  }

  def setEnabled(b: Boolean): Unit = {
    iterator.foreach(_.isEnabled = b)
    volume.swingField.setEnabled(b)
    repaint()
  }
}
