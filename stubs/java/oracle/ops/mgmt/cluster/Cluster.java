/*
 * Stand-in for the cluster API, which asks the nodes of a real cluster. A path counts as shared when
 * the file system holding it is of a type listed in SHARED_FS_TYPES (comma-separated); the nodes are
 * not asked.
 */
package oracle.ops.mgmt.cluster;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class Cluster {
  public static boolean isSharedPath(String path, String[] nodes) throws IOException {
    String types = System.getenv("SHARED_FS_TYPES");
    if (types == null) {
      types = "nfs,nfs4,cifs,smb3,ocfs2,acfs,gfs2,glusterfs";
    }
    return Arrays.asList(types.split(",")).contains(Files.getFileStore(Paths.get(path)).type());
  }
}
