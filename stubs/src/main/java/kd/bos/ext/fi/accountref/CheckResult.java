// Stand-in for the host platform: the answer of a service to a versioning check; a new, empty
// result lets the versioning go on.
package kd.bos.ext.fi.accountref;

public class CheckResult {
}
