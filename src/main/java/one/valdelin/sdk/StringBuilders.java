/*
 * Helper that returns a new StringBuilder already holding the given string.
 */
package one.valdelin.sdk;

public final class StringBuilders {

   public static StringBuilder newStringBuilder(String baseString) {
      return new StringBuilder().append(baseString);
   }

}
