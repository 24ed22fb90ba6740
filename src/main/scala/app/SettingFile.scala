/*
 * Keeps one settings map as a JSON object in a named file under the app home; load reads the whole
 * file and save rewrites it.
 */
package app

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import util.{FileUtil, Json, Log}

/** One settings store: a JSON object in a file of FileUtil.appHome. */
class SettingFile(val name: String) extends Log {
  logTitle = "SettingFile"
  def path: Path = FileUtil.appHome.resolve(name)

  def load(): Map[String, Any] =
    if (!Files.exists(path)) Map.empty
    else Json.safeUnmarshal[Map[String, Any]](new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getOrElse(Map.empty)

  def save(m: collection.Map[String, Any]): Unit = {
    Files.createDirectories(path.getParent)
    Files.write(path, Json.marshal(m).getBytes(StandardCharsets.UTF_8))
  }

  /**
   * This is a read-modify-write of one key, and a missing or unparsable file counts as empty, so
   * update then saves a one-entry object.
   */
  def update(key: String, value: Any): Unit = save(load() + (key -> value))
}
