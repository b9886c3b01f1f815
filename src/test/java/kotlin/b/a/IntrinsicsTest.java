/*
 * Checks two Intrinsics helpers: the null-parameter check's message and stack trace, and
 * areEqual's null-tolerant equality.
 */
package kotlin.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IntrinsicsTest {

    /**
     * Puts the check inside a method so the message and stack trace can name greet and its
     * parameter.
     */
    private static void greet(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
    }

    @Test
    public void nullParameterNamesTheCallingMethod() {
        // A non-null argument passes without throwing.
        greet("watch");
        try {
            greet(null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Parameter specified as non-null is null: method "
                    + IntrinsicsTest.class.getName() + ".greet, parameter name", e.getMessage());
            // The trace starts at the method whose parameter was null.
            assertEquals("greet", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void areEqual() {
        // Two nulls are equal, and null is never equal to a non-null value in either order.
        assertTrue(Intrinsics.areEqual(null, null));
        assertFalse(Intrinsics.areEqual(null, "a"));
        assertFalse(Intrinsics.areEqual("a", null));
        assertTrue(Intrinsics.areEqual("a", "a"));
    }
}
