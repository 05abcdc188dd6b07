/*
 * Result of AppUtils.parseVersion: "10.2.3-rc1" gives 10, 2, 3 and "rc1".
 */
package version

data class SemanticVersion(val major: Int, val minor: Int, val patch: Int, val description: String)
