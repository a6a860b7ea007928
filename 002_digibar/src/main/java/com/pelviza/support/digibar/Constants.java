/*
 * Shared string constants for the plugin. They cover text separators and the line ending, folder
 * and file names, patch and menu markers, and backup and key field names. They also cover HTTP and
 * HTML fragments, shell commands and flags, proxy property names, and labels for install status,
 * requests, relevance and incompatibility kinds.
 */
package com.pelviza.support.digibar;

/**
 * digiBar Constants class.
 */
@SuppressWarnings("nls")
public class Constants 
{
	/**
	 * Each of the three separators is one repeated character, so separator lines written with them
	 * are easy to tell apart.
	 */
	public static final String ERROR_SEPARATOR = "---------------------------------------------------------------------";
	
	public static final String SUCCESS_SEPARATOR = "*********************************************************************";
	
	public static final String COMMENT_SEPARATOR = "#####################################################################";
	
	/**
	 * CRLF is fixed here whatever the host platform, so text written with it always has Windows
	 * line endings.
	 */
	public static final String LINE_TERMINATOR = "\r\n";
	
	
	// Plugins
	public static final String PLUGINS_FOLDER = "plugins";
	
	// Notification Center store
	public static final String STORE_FOLDER = "com.pelviza.support.digiBar.store";
	
	// Dig ESP
	public static final String DIGIESP_FOLDER = "digiesp";
	
	public static final String ABOUT_MAPPINGS_FILE = "about.mappings";
	
	public static final String VERSION_FILE = "version.txt";
	
	public static final String README_FILE = "readme.txt";
	
	public static final String SERVER_KEYS_FILE = "keys_description";
	
	public static final String LOCAL_KEYS_FILE = "installedkeys";

	public static final String INFO_EXTENSION = "_info";
	
	public static final String EXE_EXTENSION = ".exe";
	
	public static final String TXT_EXTENSION = ".txt";
	
	public static final String BACKUP_EXTENSION = ".backup";
	
	public static final String DIPK_EXTENSION = ".dipk";
	
	public static final String SOURCE_ENTRY = "source";
		
	/**
	 * Unified diffs name /dev/null as the old or new side when a file is created or deleted.
	 */
	public static final String DEV_NULL_ENTRY = "/dev/null";
	
	public static final String HUNK_ENTRY = "Hunk";
	
	public static final String PATCHING_ENTRY = "Patching";
	
	public static final String COMMENT_IDENTIFIER = "#";

	/**
	 * In unified diff format, lines starting with --- and +++ name the old and new file of each
	 * patched file.
	 */
	public static final String PATCH_IDENTIFIER = "---";
	
	public static final String PATCH_IDENTIFIER2 = "+++";
		
	public static final String MENU_ENTRY = "menu";
	
	public static final String END_MENU_ENTRY = "endmenu";
	
	public static final String PRE_BUILT_APPLICATIONS = "Pre-built applications";
	
	public static final String SSL_ENTRY = "SSL";
	
	/**
	 * Equinox launcher argument that makes the platform discard its cached configuration on the
	 * next start.
	 */
	public static final String CLEAN_TRUE_ENTRY = "-Dosgi.clean=true";
	
	public static final String BUILD_ENTRY = "Build";
	
	public static final String DIGIEL_ENTRY = "DigiEL-";
	
	public static final String BACKUPS_PACKAGE_ENTRY = "package";
	
	public static final String BACKUPS_FOLDER_ENTRY = "folder";
	
	public static final String BACKUPS_DATE_ENTRY = "date";
	
	public static final String BACKUPS_NAME_ENTRY = "name";

	public static final String BACKUPS_TIME_ENTRY = "time";
	
	public static final String BACKUPS_DESTINATION_ENTRY = "destination";
	
	public static final String BACKUPS_DESCRIPTION_ENTRY = "description";
	
	/**
	 * Backup fields and timer fields below both use ":" as their separator, so a value holding a
	 * colon would split in the wrong place.
	 */
	public static final String BACKUPS_SEPARATOR = ":";
	
	public static final String KEY_FIELD = "key";
	
	public static final String KEY_SHORTCUT = "shortcut";
		
	public static final String KEY_SHORT_DESCRIPTION = "minidescription";
	
	/**
	 * Same text as BACKUPS_DESCRIPTION_ENTRY; the two constants are separate only by where they
	 * are used.
	 */
	public static final String KEY_DESCRIPTION = "description";

	public static final String KEY_PATH = "path";
	
	/**
	 * Two characters long, so any code splitting on it must skip two characters, not one.
	 */
	public static final String KEY_SEPARATOR = "**";
			
	public static final String HTML_LINK_START = "<a href=";
	
	/**
	 * Ends a quoted attribute and closes the tag, so HTML_LINK_START is expected to be followed by
	 * a double-quoted URL.
	 */
	public static final String HTML_LINK_END = "\">";
	
	public static final String HTML_CONTENT = "text/html";
	
	public static final String HTML_ACCEPT = "Accept";
	
	public static final String HTML_AUTHORIZATION = "Authorization";
	
	/**
	 * The trailing space lets Base64 credentials be appended directly to form an HTTP Basic
	 * Authorization value.
	 */
	public static final String HTML_BASIC_AUTH = "Basic ";
	
	public static final String HTML_HREF = "href";
	
	/**
	 * The upper-case form exists because HTML attribute names are case-insensitive, so both
	 * spellings can appear in fetched pages.
	 */
	public static final String HTML_HREF_CAPITAL = "HREF";
	
	public static final String HTML_DIR_LABEL = "DIR";
	
	public static final String HTML_GET_REQUEST = "GET";
	
	public static final String TIMER_START_DATE = "datecreated";
	
	public static final String TIMER_FINAL_DATE = "finaldate";
	
	public static final String TIMER_SEPARATOR = ":";

	public static final String LOGIN_PARAMETER = "--login";
	
	public static final String VERBOSE_PARAMETER = "--verbose";
	
	/**
	 * With SH_COMMAND this forms sh -c, which runs the following argument as a command string.
	 */
	public static final String COMMAND_PARAMETER = "-c";
	
	/**
	 * Passed to ln, this makes a symbolic link instead of a hard link.
	 */
	public static final String SYMBOLIC_PARAMETER = "-s";
	
	/**
	 * GNU stat format that prints access rights in octal; the Mac entry below is the BSD stat form
	 * for the permission bits.
	 */
	public static final String FORMAT_PARAMETER = "--format=%a";
	
	public static final String FORMAT_PARAMETER_MAC = "-f %Lp";
	
	public static final String SH_COMMAND = "sh";
	
	/**
	 * The trailing space on UNLINK, LINK and STAT lets an operand be concatenated directly;
	 * CHMOD_COMMAND has none, so it cannot take one that way.
	 */
	public static final String UNLINK_COMMAND = "unlink ";
	
	public static final String LINK_COMMAND = "ln ";
	
	public static final String STAT_COMMAND = "stat ";
	
	public static final String CHMOD_COMMAND = "chmod";
	
	/**
	 * proxyHost and proxyPort match Java's classic proxy system property names;
	 * Proxy-Authorization is the HTTP header for proxy credentials.
	 */
	public static final String PROXY_SET = "proxySet";
	
	public static final String PROXY_HOST = "proxyHost";
	
	public static final String PROXY_PORT = "proxyPort";
	
	public static final String PROXY_AUTH = "Proxy-Authorization";
	
	// Tree parent's labels
	public static final String STATUS_INSTALLED= "Installed";
	
	public static final String STATUS_OUTDATED = "Outdated";
	
	public static final String STATUS_NOT_INSTALLED = "Not installed";
	
	public static final String STATUS_UPDATED = "Updated";
	
	// Installments
	public static final String REQUEST_INSTALL = "Install";

	public static final String REQUEST_UPDATE = "Update";
	
	public static final String REQUEST_UNINSTALL = "Uninstall";
	
	// Tree parent's labels
	public static final String RELEVANCE_CRITICAL = "CRITICAL";
	
	public static final String RELEVANCE_RECOMMENDED = "RECOMMENDED";
	
	// Incompatibilities
	public static final String INCOMPATIBILITY_FILES = "files";
	
	public static final String INCOMPATIBILITY_VERSION = "version";
	
	public static final String INCOMPATIBILITY_REVISION = "revision";
	
	public static final String INCOMPATIBILITY_OS = "os";
	
	/**
	 * The scheme prefixes include the colon but no slashes, so "https:" never matches an "http:"
	 * prefix test.
	 */
	public static final String HTTP_LABEL = "http:";
	
	public static final String HTTPS_LABEL = "https:";
}
