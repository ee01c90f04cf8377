/*
 * Calls Throwable.addSuppressed through reflection so it runs where that method may be absent; any
 * lookup or invocation failure is silently ignored.
 */
package sylelor.utils;

import java.lang.reflect.Method;

public final class SysUtilsBackport {

    public static void addSuppressed(Throwable throwable, Throwable suppressedError) {
        try {
            Method method = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
            method.invoke(throwable, suppressedError);
        } catch (Exception ignore) {
            // Installed API does not support suppressed throwables.
        }
    }
}
