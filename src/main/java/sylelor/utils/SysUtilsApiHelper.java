/*
 * Declares an empty final class with no fields or methods.
 */
package sylelor.utils;

public final class SysUtilsApiHelper {
}
