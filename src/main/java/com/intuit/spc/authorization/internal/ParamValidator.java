/*
 * Argument checks that each throw IllegalArgumentException whose message is just the parameter
 * name, and return normally when the value passes.
 */
package com.intuit.spc.authorization.internal;

public class ParamValidator
{
    public static void checkIsNotNullOrEmptyString(final String string, final String paramName)
    {
        checkIsNotNull(string, paramName);
        if (string.length() == 0)
        {
            throw new IllegalArgumentException(paramName);
        }
    }

    /**
     * Unlike the empty check, this also rejects "   ", since trim removes the spaces and leaves
     * length 0.
     */
    public static void checkIsNotNullOrWhitespaceOnlyString(final String string, final String paramName)
    {
        checkIsNotNull(string, paramName);
        if (string.trim().length() == 0)
        {
            throw new IllegalArgumentException(paramName);
        }
    }

    /**
     * Any whitespace character anywhere fails, e.g. "a b"; the empty string passes because the
     * loop has nothing to check.
     */
    public static void checkIsNotNullOrContainWhitespace(final String string, final String paramName)
    {
        checkIsNotNull(string, paramName);

        for (final char c : string.toCharArray())
        {
            Character character = c;
            if (Character.isWhitespace(character))
            {
                throw new IllegalArgumentException(paramName);
            }
        }
    }

    public static void checkIsNotNull(final Object obj, final String paramName)
    {
        if (obj == null)
        {
            throw new IllegalArgumentException(paramName);
        }
    }

    /**
     * Strict comparison: value 5 with compareToValue 5 throws.
     */
    public static void checkIsGreaterThan(final long value, final long compareToValue, final String paramName)
    {
        if (value <= compareToValue)
        {
            throw new IllegalArgumentException(paramName);
        }
    }
}
