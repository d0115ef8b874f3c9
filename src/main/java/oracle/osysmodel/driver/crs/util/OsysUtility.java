/*
 * Determines whether an Oracle home is shared across cluster nodes and runs external commands to
 * support that check. isSharedPath either asks Cluster.isSharedPath or runs cluvfy and scans its
 * output for status markers. The cluvfy path relies on execute-style process handling, and on
 * getSuCommand and which to find su when running as root. getHostname uses the same lookup with
 * per-OS fallback paths. Failures are reported as ProductDriverException.
 */
package oracle.osysmodel.driver.crs.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.ops.mgmt.cluster.Cluster;
import oracle.osysmodel.driver.crs.productdriver.OUIDriver;
import oracle.osysmodel.driver.crs.productdriver.ProductDriverException;

public class OsysUtility {
/* command goes like these

cluvfy comp ssa -t software -s <grid_home> -n node1,node2 -display_status

incase of error , error is like
EFAIL
incase of overall status
OVERALL_STATUS VFAIL
OVERALL_STATUS MISMATCH
a line containing VFAIL (other than the OVERALL_STATUS line) means the path is not shared
*/
  public static boolean isSharedPath(String oracleHome,
                                     String gridHome,
                                     String[] aNodeList,
                                     boolean runAsPrivUser) {
                                     
    // An empty node array also lands here and yields false.
    if (aNodeList.length < 2) {
      // For single node no need to check whether the path is shared or not. hence it will return false.
      return false;
    }

    // If the home passed in is the grid home itself, check its crs/install subdirectory instead.
    String crsHome = gridHome;
    // File.equals compares pathnames without resolving links, so two spellings of the same
    // directory are not matched; crsHome is used only by the Cluster branch below.
    if (new File(oracleHome).equals(new File(gridHome))) {
      crsHome = gridHome + File.separator + "crs" + File.separator + "install";
    }
    boolean shared = true;
    // Only a non-root process with runAsPrivUser set uses Cluster; root, or any caller with
    // runAsPrivUser false, falls through to cluvfy.
    if (runAsPrivUser && !System.getProperty("user.name").equals("root")) {
      try {
        shared = Cluster.isSharedPath(crsHome, aNodeList);
      } catch (Exception e) {
        throw new ProductDriverException("Unable to determine if \"" + gridHome +
                                         "\" is a shared oracle home.", ProductDriverException.Type.UnableToCollectKnownInformation);
      }
    }
    else {
      int nodeCount = 0;
      String nodeList = "";
      // Joins the nodes with commas and no trailing comma, e.g. {"n1","n2"} gives "n1,n2".
      for (int i = 0; i < aNodeList.length; i++) {
        nodeList += aNodeList[i] + (i == aNodeList.length - 1 ? "" : ",");
      }
      StringBuilder cmd = new StringBuilder(oracleHome);
      cmd.append(File.separator).append("bin");
      cmd.append(File.separator).append("cluvfy");
      // cluvfy is taken from oracleHome/bin, while the -s argument checks gridHome.
      if(new File(cmd.toString()).exists()){
        String argList[] =
      { "comp", "ssa", "-t", "software", "-s", gridHome, "-n", nodeList, "-display_status" };
        ArrayList<String> nCmdArr = new ArrayList<String>();
        // As root the command becomes su -m -c '<quoted cluvfy line>' <user>, where the trailing
        // argument is what checkFileOwner returns for gridHome/oraInst.loc and is the account su
        // switches to.
        if (System.getProperty("user.name").equals("root")) {
          nCmdArr.add(getSuCommand());
          nCmdArr.add("-m");
          nCmdArr.add("-c");
          // su -c hands the command to a shell, so every part is quoted
          StringBuilder shellCmd = new StringBuilder(quoteForShell(cmd.toString()));
          for(String s : argList){
            shellCmd.append(" ").append(quoteForShell(s));
          }
          nCmdArr.add(shellCmd.toString());
          nCmdArr.add(OUIDriver.checkFileOwner(new File(gridHome,"oraInst.loc")));
        }else{
          nCmdArr.add(cmd.toString());
          nCmdArr.addAll(Arrays.asList(argList));
        }
        int failure = 0;
        boolean foundOverall = false;
        try {
          Process p =
            new ProcessBuilder(nCmdArr).redirectErrorStream(true).start();
          BufferedReader bufReader =
            new BufferedReader(new InputStreamReader(p.getInputStream()));
          String line = null;
          try {
            // EFAIL is tested first and aborts at once. Because of the else-if chain,
            // "OVERALL_STATUS VFAIL" only sets foundOverall, and only other lines containing VFAIL
            // count as failures.
            while ((line = bufReader.readLine()) != null) {
              if (line.contains("EFAIL") ) {
                throw new Exception();
              }else if (line.contains("OVERALL_STATUS")){
                foundOverall=true;
              }else if(line.contains("VFAIL")){
                failure=1;
              }
            }
            // The exit code is ignored here; the run counts as valid only if some OVERALL_STATUS
            // line appeared.
            p.waitFor();
            if(!foundOverall){
              throw new Exception();
            }
          } finally {
            bufReader.close();
          }
          // shared stays true unless a standalone VFAIL line was seen.
          if(failure != 0){
            shared=false;
          }
        }catch(Exception e){
          throw new ProductDriverException("Unable to determine if \"" +
                                         gridHome +
                                         "\" is a shared oracle home.",
                                         ProductDriverException.Type.UnableToCollectKnownInformation);
        }
      } else {
        throw new ProductDriverException("Invalid Oracle Home \"" +
                                           oracleHome + "\". Command \"" +
                                           cmd.toString() + "\" does not exist." , ProductDriverException.Type.InvalidConfiguration);
      }
    }
    return shared;
  }

  /*
   * Wraps a value in single quotes so a POSIX shell takes it as one literal word
   */
  private static String quoteForShell(String value) {
    // Each embedded quote closes the quoted span, adds an escaped quote and reopens it, e.g. it's
    // becomes 'it'\''s'.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /*
   * Can be used to execute any system command which gives it output in console 
   */
  public static String execute(ArrayList<String> command) {
    StringBuffer returnMessage = new StringBuffer();
    try {
      // Merging stderr into stdout and reading it all before waitFor keeps the child from stalling
      // on a full pipe.
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      BufferedReader br =
        new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line = null;
      while ((line = br.readLine()) != null) {
        returnMessage.append(line+"\n");
      }
      br.close();
      // A non-zero exit throws and discards the collected output.
      if ( p.waitFor() != 0)
	{
	  throw new Exception();
	}
    } catch (Exception e) {
      throw new ProductDriverException("Failed to execute system command");
    }
    // trim drops the final newline, so one-line output such as a path comes back bare.
    return returnMessage.toString().trim();

  }
  
  public static String which(String cmdName){
    String returnVal="";
    ArrayList<String> command = new ArrayList<String>();
    command.add("which");
    command.add(cmdName);
    try{
      // execute throws when which exits non-zero, for example when the command is not found, and
      // returnVal then stays "".
      returnVal=execute(command);
    }catch(Exception e){
      // Fall back to an empty result when which fails.
    }
    return returnVal;
  }
  
  public static String getSuCommand(){
    String returnVal=which("su");
    if(returnVal != null && !returnVal.equals("")){
      return returnVal;
    }
    String osName=System.getProperty("os.name").toLowerCase();
    // When which finds nothing, the standard location is picked by os.name prefix. If that file is
    // absent, plain "su" is left for ProcessBuilder to resolve through PATH.
    if(osName.startsWith("hp") || osName.startsWith("aix") || osName.startsWith("sunos") ){
      returnVal="/usr/bin/su";
    }else {
      returnVal="/bin/su";
    }
    if(!(new File(returnVal).exists())){
      returnVal = "su";
    }
    return returnVal;
  }
   
   public static String getHostname() {
    String returnVal=which("hostname");
    ArrayList<String> command = new ArrayList<String>();
    // Same fallback as getSuCommand, but a failure to run hostname is raised rather than hidden.
    if(returnVal == null || returnVal.equals("")){
      String osName=System.getProperty("os.name").toLowerCase();
      if(osName.startsWith("hp") || osName.startsWith("aix") || osName.startsWith("sunos")){
        returnVal = "/usr/bin/hostname";
      }else {  
        returnVal="/bin/hostname";
      }
      if(!(new File(returnVal).exists())){
        returnVal = "hostname";
      }
    }
    command.add(returnVal);
    returnVal="";
    try{
       returnVal=execute(command); 
    }catch(Exception e){
      throw new ProductDriverException("Failed to fetch host name", ProductDriverException.Type.UnableToCollectKnownInformation);
    }
    return returnVal;  
  }

  /**
   * Prints the which lookups and the resolved host name for a manual check.
   */
  public static void main(String[] args) {
    System.out.println(which("hostname"));
    System.out.println(which("su"));
    System.out.println(getHostname());
  }
}
