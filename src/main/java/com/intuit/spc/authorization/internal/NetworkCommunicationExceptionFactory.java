/*
 * Builds NetworkCommunicationException instances with fixed English messages for the network
 * layer's failure cases: offline, HTTP error status, missing or wrong Content-Type, Content-Length
 * mismatch and unexpected content. Each method only formats a message and returns the exception;
 * throwing it is left to the caller.
 */
package com.intuit.spc.authorization.internal;

import com.intuit.spc.authorization.NetworkCommunicationException;

public class NetworkCommunicationExceptionFactory
{
    /**
     * With a cause, its localized message is appended after a space; a cause whose localized
     * message is null adds the text null.
     */
    public static NetworkCommunicationException createNoInternetConnectionException(final Exception e)
    {
        String message = "The Internet connection appears to be offline.";
        if (e != null)
        {
            message = new StringBuilder(String.valueOf(message)).append(" ").append(e.getLocalizedMessage()).toString();
        }
        return new NetworkCommunicationException(message);
    }

    public static NetworkCommunicationException createHttpException(final int status)
    {
        // e.g. status 503 gives "Server error status code: 503".
        return new NetworkCommunicationException(String.format("Server error status code: %d", status));
    }

    public static NetworkCommunicationException createMissingContentTypeException()
    {
        return new NetworkCommunicationException("Missing 'Content-Type'.");
    }

    public static NetworkCommunicationException createUnexpectedContentTypeException(final String expectedContentType, final String actualContentType)
    {
        return new NetworkCommunicationException(String.format("Expected 'Content-Type' of '%s', but received '%s'.", expectedContentType, actualContentType));
    }

    /**
     * Both lengths are longs, so %d formats values beyond int range correctly.
     */
    public static NetworkCommunicationException createContentLengthMismatchException(final long contentLength, final long contentBytesLength)
    {
        return new NetworkCommunicationException(String.format("'Content-Length' response header: '%d' does not match length of received content: '%d'.", contentLength, contentBytesLength));
    }

    public static NetworkCommunicationException createUnexpectedContentException(final String actualContent)
    {
        return new NetworkCommunicationException(String.format("Unexpected response content received: '%s'.", actualContent));
    }

    /**
     * Same message as the one-argument form, with e kept as the cause.
     */
    public static NetworkCommunicationException createUnexpectedContentException(final String actualContent, final Exception e)
    {
        return new NetworkCommunicationException(String.format("Unexpected response content received: '%s'.", actualContent), e);
    }
}
