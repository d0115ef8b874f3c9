package oracle.osysmodel.driver.crs.productdriver;

import java.io.File;
import java.nio.file.Files;

public class OUIDriver {
  /*
   * Returns the name of the user who owns the file
   */
  public static String checkFileOwner(File file) {
    try {
      return Files.getOwner(file.toPath()).getName();
    } catch (Exception e) {
      throw new ProductDriverException("Unable to read the owner of \"" + file + "\".",
                                       ProductDriverException.Type.UnableToCollectKnownInformation);
    }
  }
}
