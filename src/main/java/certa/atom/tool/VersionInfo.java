/*
 * Holds the program's version string as one package-private constant.
 */
package certa.atom.tool;

public class VersionInfo {
	static final String fullString = "1.0";
}
