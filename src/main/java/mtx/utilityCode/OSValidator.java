/*
 * Classifies the host platform by substring checks on the lowercased os.name property, read once
 * at class load; a static initializer caches a platform tag from those checks.
 */
package mtx.utilityCode;

public class OSValidator {
 
	private static String osName = System.getProperty("os.name").toLowerCase();
	private static String osType = null;
 
	public static String getPlatformType() {
	
		return osType;
		
	}
	
	public static boolean isWindows() {
 
		return (osName.indexOf("win") >= 0);
 
	}
 
	public static boolean isMac() {
 
		return (osName.indexOf("mac") >= 0);
 
	}
 
	public static boolean isLinux() {
 
		return (osName.indexOf("linux") >= 0);
 
	}
 	public static boolean isSolaris() {
 		
 		return (osName.indexOf("sunos") >=0);
 	}
	public static String getOsName() {
		
		return osName;
	}
	public static String getEOL (){
		
		// Any platform not matched as Windows or Linux, Mac included, gets a bare carriage return.
		return isWindows() ? "\r\n" : isLinux() ? "\n" :	"\r";
		
	}
	
	static {
		osType = isWindows()?"WINDOWS":isLinux()?"LINUX":"UNSUPPORTED OS";
	}
}
