/*
 * Wraps response headers in one of two shapes, a plain name-to-value map or the name-to-list map
 * that HttpURLConnection returns, and answers single-value lookups from whichever is set. The
 * simple map wins when both are set. With neither set, getHeaderValue throws
 * UnsupportedOperationException and toString returns null.
 */
package com.intuit.spc.authorization.internal;

import java.util.List;
import java.util.Map;

public class WebHeaderCollection
{
    private Map<String, String> mSimpleHeaders;
    private Map<String, List<String>> mComplexHeaders;

    public void setSimpleHeaders(final Map<String, String> headers)
    {
        mSimpleHeaders = headers;
    }

    public void setComplexHeaders(final Map<String, List<String>> headers)
    {
        mComplexHeaders = headers;
    }

    /**
     * Simple headers are looked up by exact name only; the case-insensitive fallback applies just
     * to complex headers.
     */
    public String getHeaderValue(final String headerName)
    {
        final String headerValue;
        if (mSimpleHeaders != null)
        {
            headerValue = mSimpleHeaders.get(headerName);
        }
        else if (mComplexHeaders != null)
        {
            // Tries the exact name first, then the name in any case (header names ignore case);
            // only the first value of a repeated header is returned.
            final List<String> possibleHeaderValues = mComplexHeaders.get(headerName);
            if (possibleHeaderValues == null)
            {
                List<String> lowerPossibleHeaderValues = null;
                // The loop does not stop at the first match, so if several keys differ only in
                // case, the last one in iteration order is used; the null key that holds the
                // status line never matches, because equalsIgnoreCase(null) is false.
                for (Map.Entry<String, List<String>> header : mComplexHeaders.entrySet())
                    if (headerName.equalsIgnoreCase(header.getKey()))
                        lowerPossibleHeaderValues = header.getValue();
                if (lowerPossibleHeaderValues == null)
                {
                    headerValue = null;
                }
                else
                {
                    headerValue = lowerPossibleHeaderValues.get(0);
                }
            }
            else
            {
                headerValue = possibleHeaderValues.get(0);
            }
        }
        else
        {
            throw new UnsupportedOperationException();
        }
        return headerValue;
    }

    @Override
    public String toString()
    {
        // Printed by logResponse; returns null when no map was set.
        final String string;
        if (mSimpleHeaders != null)
        {
            string = mSimpleHeaders.toString();
        }
        else if (mComplexHeaders != null)
        {
            string = mComplexHeaders.toString();
        }
        else
        {
            string = null;
        }
        return string;
    }
}
