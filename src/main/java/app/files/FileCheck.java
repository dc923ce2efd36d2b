/*
 * Exposes FileUtil.isUsable through a final subclass, passing the file unchanged.
 */
package app.files;

import java.io.File;

public final class FileCheck extends FileUtil {
   public static boolean isUsable(File f) {
      return FileUtil.isUsable(f);
   }
}
