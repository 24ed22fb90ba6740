/*
 * Keeps the application's working directories, all derived from one home path, and offers helpers
 * that delete leftover files in them, build non-colliding file paths and show Swing save or open
 * dialogs. init must run before any other method, since every directory field is null until then.
 * Each chooser method blocks on a dialog over the given panel and calls its ok callback only when
 * the user approves, first appending the extension to any chosen path that lacks it.
 */
package util

import javax.swing.filechooser.FileNameExtensionFilter
import javax.swing.{JFileChooser, JOptionPane}
import java.io.File
import java.nio.file.{Files, Path}
import java.nio.file.FileAlreadyExistsException
import app.DialogIcon
import ui.SwingPanel

/**
  * File Utilities.
  */
object FileUtil {

  /**
   * Null until init sets it; getPathInFolder also creates this directory on demand.
   */
  var appHome: Path = _
  var tempDir: Path = _
  var verupDir: Path = _
  var supportDir: Path = _

  def init(appHome: Path): Unit = {
    this.appHome = appHome
    tempDir = appHome resolve "temp"
    verupDir = appHome resolve "verup"
    supportDir = appHome resolve "support"
  }

  /**
    * Cleanup the temporary directory. Remove DLLs.
    **/
  def cleanupTempDir(): Unit = {
    // Deletes only regular files whose whole name starts with JniProxy and ends in .dll, leaving
    // subdirectories alone.
    val dllReg = """^JniProxy.*\.dll$""".r
    if (Files.exists(tempDir)) {
      tempDir.toFile.listFiles()
        .filter(file => file.isFile && dllReg.findFirstIn(file.getName).nonEmpty)
        .foreach(_.delete())
    }
  }

  /**
    * Clear the version-up directory.
    **/
  def cleanupVerupDir(mask: Set[String] = Set.empty): Unit = {
    val tmpReg = """^installer.*\.tmp$""".r
    val exeReg = """^installer.*\.exe$""".r
    // A file is deleted when its name matches either installer pattern and is not listed in mask,
    // so callers can spare files still in use.
    if (Files.exists(verupDir)) {
      verupDir.toFile.listFiles()
        .filter(file => file.isFile &&
          (tmpReg.findFirstIn(file.getName).nonEmpty ||
            exeReg.findFirstIn(file.getName).nonEmpty)
        )
        .filter(file => !mask.contains(file.getName))
        .foreach(_.delete())
    }
  }

  /**
    * Retrieve a unique file in the specified folder.
    * If a file with the same name is existed, file name is changed to unique name.
    * e.g. "foobar.txt" to "foobar(1).txt"
    * @param dir folder
    * @param fname base filename
    * @param isUnique true if check the dup
    **/
  def getPathInFolder(dir: Path, fname: String, isUnique: Boolean = true): File = {
    // make directory if the folder doesn't exist
    Seq(appHome, dir).foreach { d =>
      // createDirectory makes a single level, so dir's parent must already exist; appHome is
      // created first for that reason, and any IOException other than an existing directory
      // propagates.
      try {
        Files.createDirectory(d)
      } catch {
        case _: FileAlreadyExistsException => // Ignore
      }
    }

    val regex = """^(.+)\.([^\.]+)$""".r
    // Throws MatchError unless fname has text, a dot and a suffix; the greedy body means
    // "a.tar.gz" splits into "a.tar" and "gz".
    val regex(fbody, fext) = fname
    var j = 0
    var p = dir resolve fname
    // With isUnique false the plain name is returned even if taken; otherwise, when "foobar.txt"
    // and "foobar(1).txt" both exist, the loop ends at "foobar(2).txt".
    while (Files.exists(p) && isUnique) {
      j = j + 1
      p = dir.resolve(fbody + "(" + j + ")." + fext)
    }
    p.toFile
  }

  /**
    * Invoke save dialog.
    */
  def showFileChooserForSave(description: String,
                             ext: String,
                             defFileName: String = null,
                             initDir: Option[String] = None)(swing: SwingPanel)(ok: File => Unit): Unit = {
    val cho = new JFileChooser {
      override def approveSelection(): Unit = {
        def normFile(f: File) = {
          if (!f.getPath.endsWith("." + ext))
            new File(f.getPath + "." + ext)
          else
            f
        }

        // The overwrite check uses the name with the extension appended, so typing "report"
        // prompts when "report.csv" exists; answering No leaves the dialog open.
        val f = normFile(getSelectedFile)
        if (f.exists()) {
          val opt = JOptionPane.showConfirmDialog(this,
            s"${f.getName}はすでに存在します。\n上書きしますか？",
            "上書き確認",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            DialogIcon.question)
          if (opt == JOptionPane.YES_OPTION) super.approveSelection()
        } else {
          super.approveSelection()
        }
      }
    }
    if(defFileName != null) cho.setSelectedFile(new File(defFileName))
    cho.setFileFilter(new FileNameExtensionFilter(description, ext))
    initDir.foreach(dir => cho.setCurrentDirectory(new File(dir)))
    val returnVal = cho.showSaveDialog(swing)
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      def normFile(f: File) = {
        if(!f.getPath.endsWith("." + ext))
          new File(f.getPath + "." + ext)
        else
          f
      }

      // getSelectedFile still holds the raw typed name, so the same extension rule is applied
      // again before the callback.
      ok(normFile(cho.getSelectedFile))
    }
  }

  /**
    * Invoke open-file dialog.
    */
  def showFileChooserForOpen(description: String,
                             ext: String,
                             initDir: Option[String] = None)(swing: SwingPanel)(ok: File => Unit): Unit = {
    val cho = new JFileChooser()
    cho.setFileFilter(new FileNameExtensionFilter(description, ext))
    initDir.foreach(dir => cho.setCurrentDirectory(new File(dir)))
    val returnVal = cho.showOpenDialog(swing)
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      def normFile(f: File) = {
        if (!f.getPath.endsWith("." + ext))
          new File(f.getPath + "." + ext)
        else
          f
      }

      // A chosen file without the extension is passed on as a different path, which may not exist.
      ok(normFile(cho.getSelectedFile))
    }
  }

  /**
    * Invoke open-file dialog.
    */
  def showFileChooserForMultiOpen(description: String,
                                  ext: String,
                                  initDir: Option[String] = None)(swing: SwingPanel)(ok: Seq[File] => Unit): Unit = {
    val cho = new JFileChooser()
    cho.setFileFilter(new FileNameExtensionFilter(description, ext))
    cho.setMultiSelectionEnabled(true)
    initDir.foreach(dir => cho.setCurrentDirectory(new File(dir)))
    val returnVal = cho.showOpenDialog(swing)
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      def normFile(f: File) = {
        if (!f.getPath.endsWith("." + ext))
          new File(f.getPath + "." + ext)
        else
          f
      }

      val files = cho.getSelectedFiles.map(normFile)
      ok(files)
    }
  }

}
