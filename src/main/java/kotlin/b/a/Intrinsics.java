/*
 * Provides null-safe equality and a parameter null check. The null check throws an
 * IllegalArgumentException that names the calling method and the parameter, and it trims this
 * class's own frames from the stack trace so the trace begins at the caller.
 */
package kotlin.b.a;

import java.util.Arrays;
import java.util.List;

public class Intrinsics {
    private Intrinsics() {}

    /**
     * Two nulls are equal. A null first argument never calls equals.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void checkParameterIsNotNull(Object value, String parameterName) {
        //noinspection ConstantConditions (value may be null in Java)
        if (value == null) {
            throwParameterIsNullException(parameterName);
        }
    }

    private static <T extends Throwable> T sanitizeStackTrace(T throwable) {
        return sanitizeStackTrace(throwable, Intrinsics.class.getName());
    }

    // Drops every stack frame up to and including the last one of the given class
    static <T extends Throwable> T sanitizeStackTrace(T throwable, String startMarker) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int length = stackTrace.length;

        // Stays -1 when no frame matches, so subList starts at 0 and the whole trace is kept. With
        // frames [Intrinsics, Intrinsics, Caller], the value becomes 1 and only Caller remains.
        int newLength = -1;
        for (int i = 0; i < length; i++) {
            if (startMarker.equals(stackTrace[i].getClassName())) {
                newLength = i;
            }
        }

        List<StackTraceElement> list = Arrays.asList(stackTrace);
        List<StackTraceElement> cropped = list.subList(newLength + 1, length);
        throwable.setStackTrace(cropped.toArray(new StackTraceElement[cropped.size()]));

        return throwable;
    }

    private static void throwParameterIsNullException(String parameterName) {
        // Index 3 skips getStackTrace, throwParameterIsNullException and checkParameterIsNotNull,
        // naming the method whose parameter was null.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        String className = caller.getClassName();
        String methodName = caller.getMethodName();

        IllegalArgumentException exception = new IllegalArgumentException(
                "Parameter specified as non-null is null: " +
                        "method " + className + "." + methodName + ", parameter " + parameterName);

        throw sanitizeStackTrace(exception);
    }
}
