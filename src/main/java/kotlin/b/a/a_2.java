/*
 * Declares an empty final class with no members or behaviour.
 */
package kotlin.b.a;

public final class a_2 {
}
