/*
 * Sends one HTTP request over HttpURLConnection and returns the status, headers and body as a
 * Response, logging both sides. A caller fills a Request, whose constructor presets the standard
 * headers, calls sendHttpRequest, and then checks Response.error, because failures inside the
 * connection work are recorded there rather than thrown. The request is logged before any network
 * work and the response after it. Unless the logger allows the SENSITIVE level, bodies are masked
 * by redactText and the Authorization header is dropped by redactHeaders. The User-Agent comes
 * from the HttpUserAgent singleton, so HttpUserAgent.initialize must run before the first Request
 * is built.
 */
package com.intuit.spc.authorization.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.intuit.spc.authorization.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class HttpClient
{
    /**
     * Mutable holder of what sendHttpRequest needs; url, verb and content must be set by the
     * caller before sending.
     */
    public static class Request
    {
        /**
         * Kept in insertion order, so headers reach the connection in the order the constructor
         * and caller put them; putting an existing name again replaces its value.
         */
        public Map<String, String> headers = new LinkedHashMap<String, String>();
        public String transactionName;
        public URL url;
        public String verb;
        /**
         * The bytes actually written as the request body.
         */
        public byte[] content;
        /**
         * Only read for logging here, so it should hold the text form of content or the log shows
         * something other than what was sent.
         */
        public String contentText;
        public Context androidContext;

        /**
         * Each new Request gets a fresh random transaction id, so sending the same Request object
         * twice repeats that id.
         */
        public Request()
        {
            this.headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            final String httpUserAgent = HttpUserAgent.getInstance().getText();
            this.headers.put("User-Agent", httpUserAgent);

            // Locale.toString gives forms such as en_US.
            this.headers.put("Accept-Language", Locale.getDefault().toString());

            this.headers.put("Cache-Control", "no-cache, no-store");

            // Intuit-specific headers
            this.headers.put("intuit_tid", UUID.randomUUID().toString());
            this.headers.put("intuit_locale", Locale.getDefault().toString());

            // A language-only locale such as en has an empty country, so the fixed value $neutral
            // is sent instead.
            String country = Locale.getDefault().getCountry();
            if (country == null || country.length() == 0)
            {
                country = "$neutral";
            }
            this.headers.put("intuit_country", country);
        }
    }

    /**
     * Filled by sendHttpRequest; when error is set, fields normally read after the failing step
     * stay null, e.g. statusCode is null if the connection could not be opened.
     */
    public static class Response
    {
        public Integer statusCode;
        public String responseMessage;
        public WebHeaderCollection headers;
        public byte[] content;
        public String contentText;
        public Exception error;

        public String transactionName;
        public URL url;
        public Context androidContext;
    }

    /**
     * Returns false both when there is no active network (getActiveNetworkInfo gives null) and
     * when one exists but is not connected.
     */
    public static boolean isNetworkAvailable(final Context context)
    {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Logs the request, then copies its transaction name, URL and context into the response so
     * logResponse can name the transaction. It then writes the body, reads status and headers, and
     * reads the body from the input stream or, on an HTTP error, the error stream. Any Exception
     * in that block is logged and stored in response.error, and the response is still returned and
     * logged.
     */
    public static Response sendHttpRequest(final Request request) throws Exception
    {
        logRequest(request);

        final Response response = new Response();
        response.androidContext = request.androidContext;
        response.transactionName = request.transactionName;
        response.url = request.url;

        try
        {
            final HttpURLConnection urlConnection = (HttpURLConnection) request.url.openConnection();
            for (String headerName : request.headers.keySet())
            {
                urlConnection.addRequestProperty(headerName, request.headers.get(headerName));
            }
            urlConnection.setRequestMethod(request.verb);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // Output is enabled whatever the verb, matching the unconditional body write below.
            urlConnection.setDoOutput(true);

            BufferedOutputStream outputStream = null;
            try
            {
                OutputStream rawOutputStream = urlConnection.getOutputStream();
                outputStream = new BufferedOutputStream(rawOutputStream);

                // The output stream is closed in finally before the response code is requested,
                // which ends the request body.
                outputStream.write(request.content);
            }
            finally
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            }

            // getResponseCode waits for the server's reply, so network failures after the write
            // usually surface here.
            response.statusCode = urlConnection.getResponseCode();
            response.responseMessage = urlConnection.getResponseMessage();

            WebHeaderCollection webHeaderCollection = new WebHeaderCollection();
            // getHeaderFields gives a list of values per name; WebHeaderCollection keeps them as
            // complex headers and answers lookups case-insensitively.
            webHeaderCollection.setComplexHeaders(urlConnection.getHeaderFields());
            response.headers = webHeaderCollection;

            InputStream rawInputStream;
            try
            {
                // HttpURLConnection throws here for error statuses, e.g. FileNotFoundException for
                // 404, so the body of an error reply is read from getErrorStream instead.
                rawInputStream = urlConnection.getInputStream();
            }
            catch (IOException e)
            {
                // Fall back to the error stream; FileNotFoundException is not logged.
                if (!(e instanceof FileNotFoundException))
                {
                    Logger.getInstance().log(e);
                }

                rawInputStream = urlConnection.getErrorStream();
            }

            final BufferedInputStream inputStream = new BufferedInputStream(rawInputStream);
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            try
            {
                // The body is copied at most 500 bytes per read until read returns -1; e.g. a
                // 1200-byte body arrives as 500, 500 and 200 bytes when each read fills the array.
                byte[] data = new byte[500];
                while (true)
                {
                    int bytesRead = inputStream.read(data);
                    if (bytesRead == -1)
                    {
                        break;
                    }
                    buffer.write(data, 0, bytesRead);
                }

                response.content = buffer.toByteArray();
                if (response.content != null)
                {
                    // Decoded as UTF-8 whatever charset the response declares.
                    response.contentText = new String(response.content, "UTF-8");
                }
            }
            finally
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
                if (buffer != null)
                {
                    buffer.close();
                }
            }
        }
        catch (Exception e)
        {
            // Callers see failures only through response.error; this exception's message is what
            // logResponse prints.
            Logger.getInstance().log(e);

            response.error = e;
        }

        logResponse(response);

        return response;
    }

    /**
     * Picks a masked or full log line by the logger's SENSITIVE level; both use the same format.
     */
    private static void logRequest(final Request request)
    {
        final String logMessage;
        if (!Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))
        {
            // Masked mode keeps only the body's length and drops Authorization, so other headers
            // such as User-Agent still appear as sent.
            final String textToLog = redactText(request.contentText);
            final Map<String, String> headersToLog = redactHeaders(request.headers);
            logMessage = String.format(Locale.US,
                                       "Sending '%s' request: URL: '%s', Verb: '%s', Headers: '%s', Content: '%s'",
                                       request.transactionName,
                                       request.url,
                                       request.verb,
                                       headersToLog.toString(),
                                       textToLog);
        }
        else
        {
            logMessage = String.format(Locale.US,
                    "Sending '%s' request: URL: '%s', Verb: '%s', Headers: '%s', Content: '%s'",
                    request.transactionName,
                    request.url,
                    request.verb,
                    request.headers.toString(),
                    request.contentText);
        }

        Logger.getInstance().logInfo(logMessage);
    }

    private static void logResponse(final Response response)
    {
        final String logMessage;
        // Error responses log only the exception message, since status and headers may be unset at
        // that point.
        if (response.error != null)
        {
            logMessage = String.format(Locale.US,
                                       "Received '%s' response: URL: '%s', Error: '%s'",
                                       response.transactionName,
                                       response.url,
                                       response.error.getMessage());
        }
        else if (!Logger.getInstance().isLoggable(Logger.LogLevel.SENSITIVE))
        {
            // Response headers are logged unmasked even in masked mode; only the body is replaced.
            final String textToLog = redactText(response.contentText);
            logMessage = String.format(Locale.US,
                                       "Received '%s' response: URL: '%s', Status code: '%d', Headers: '%s', Content: '%s'",
                                       response.transactionName,
                                       response.url,
                                       response.statusCode,
                                       response.headers.toString(),
                                       textToLog);
        }
        else
        {
            logMessage = String.format(Locale.US,
                    "Received '%s' response: URL: '%s', Status code: '%d', Headers: '%s', Content: '%s'",
                    response.transactionName,
                    response.url,
                    response.statusCode,
                    response.headers.toString(),
                    response.contentText);
        }

        Logger.getInstance().logInfo(logMessage);
    }

    /**
     * Replaces each character with an asterisk so only the length stays visible, e.g. "abc"
     * becomes "***"; null becomes the empty string.
     */
    private static String redactText(final String originalText)
    {
        final String redactedText;

        if (originalText == null)
        {
            redactedText = "";
        }
        else
        {
            final char[] chars = new char[originalText.length()];
            Arrays.fill(chars, '*');
            redactedText = new String(chars);
        }

        return redactedText;
    }

    /**
     * Copies every header except Authorization, compared without case, so authorization or
     * AUTHORIZATION are dropped too; a null map gives an empty map. The copy is a HashMap, so the
     * logged order may differ from the sent order.
     */
    private static Map<String, String> redactHeaders(final Map<String, String> originalHeaders)
    {
        final Map<String, String> redactedHeaders = new HashMap<String, String>();

        if (originalHeaders != null)
        {
            for (final String key : originalHeaders.keySet())
            {
                if (key.compareToIgnoreCase("Authorization") != 0)
                {
                    redactedHeaders.put(key, originalHeaders.get(key));
                }
            }
        }

        return redactedHeaders;
    }
}
