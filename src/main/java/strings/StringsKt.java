/*
 * Offers static string helpers, each of which forwards its arguments unchanged to
 * StringOperations, CharSequenceOperations, AppendableOperations, CaseConversions, LongConversions
 * or StringUtils. The class holds no logic or state of its own, so all behaviour lives in those
 * targets. Methods named with $default take extra int and Object parameters that are only passed
 * along here.
 */
package strings;

import java.io.IOException;

import functions.ElementTransform;
import predicates.CharPredicate;

public abstract class StringsKt extends CharSequenceOperations {

    public static String padStart$default(String str, int i, char c) {
        return StringOperations.padStart(str, i, c);
    }

    public static String substringAfter$default(String str, char c, String str2, int i, Object obj) {
        return StringOperations.substringAfter(str, c, str2, i, obj);
    }

    public static String replace$default(String str, String str2, String str3, int i, Object obj) {
        return StringOperations.replace(str, str2, str3, i, obj);
    }

    public static String replaceAfter$default(String str, char c, String str2) {
        return StringOperations.replaceAfter(str, c, str2);
    }

    public static String substringBefore$default(String str, char c, String str2, int i, Object obj) {
        return StringOperations.substringBefore(str, c, str2, i, obj);
    }

    public static String substringBeforeLast$default(String str, char c, String str2, int i, Object obj) {
        return StringOperations.substringBeforeLast(str, c, str2, i, obj);
    }

    public static String substringBeforeString$default(String str, String str2, String str3, int i, Object obj) {
        return StringOperations.substringBeforeString(str, str2, str3, i, obj);
    }

    public static CharSequence trim(CharSequence charSequence) {
        return StringOperations.trim(charSequence);
    }

    /**
     * Returns a primitive char, so it can never return null; what happens on an empty sequence is
     * decided by CharSequenceOperations.first.
     */
    public static char firstOrNull(CharSequence charSequence) {
        return CharSequenceOperations.first(charSequence);
    }

    /**
     * Also returns a primitive char; what happens when nothing matches is decided by
     * firstMatching.
     */
    public static char firstOrNull(CharSequence charSequence, CharPredicate charPredicate) {
        return CharSequenceOperations.firstMatching(charSequence, charPredicate);
    }

    /**
     * Declares IOException because writing to an Appendable can throw it.
     */
    public static void appendElement$StringsKt__AppendableKt(Appendable appendable, Object obj, ElementTransform elementTransform) throws IOException {
        AppendableOperations.appendElement(appendable, obj, elementTransform);
    }

    public static String decapitalize(String str) {
        return CaseConversions.decapitalize(str);
    }

    /**
     * The boxed Long return lets the result be null.
     */
    public static Long toLongOrNull(String str) {
        return LongConversions.toLongOrNull(str);
    }

    public static byte[] toByteArray(String str) {
        return StringUtils.toByteArray(str);
    }

    /**
     * Differs from the other replace$default only by the boolean, so the argument list decides
     * whether StringOperations.replace or StringUtils.replaceIgnoreCase runs.
     */
    public static String replace$default(String str, String str2, String str3, boolean z, int i, Object obj) {
        return StringUtils.replaceIgnoreCase(str, str2, str3, z, i, obj);
    }

    public static boolean startsWith$default(String str, String str2, boolean z, int i, Object obj) {
        return StringUtils.startsWith(str, str2, z, i, obj);
    }

    /**
     * The boolean, int and Object are passed through unchanged; their meaning is defined by
     * StringOperations.contains.
     */
    public static boolean contains(CharSequence charSequence, CharSequence charSequence2, boolean z, int i, Object obj) {
        return StringOperations.contains(charSequence, charSequence2, z, i, obj);
    }
}
