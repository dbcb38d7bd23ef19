/*
 * Parses a WWW-Authenticate header into a WwwAuthenticateHeaderData holding challenges whose
 * attributes are keyed by lower-cased name. The work is a single left-to-right pass driven by
 * ParsingMode: the scheme token creates the challenge, then name=value pairs, quoted or unquoted,
 * are written into that challenge. No state leads back to the scheme states, so each parse creates
 * at most one challenge and any later text is read as its attributes. Any character a state
 * rejects goes to throwParseException, which raises a ParseException with a one-based position. A
 * separate prefix test gives a quick guess without parsing.
 */
package com.intuit.spc.authorization.internal;

import java.text.ParseException;
import java.util.Locale;

public class WwwAuthenticateHeaderParser {

    /**
     * Case-insensitive test that the header starts with `Bearer realm="` and contains `error=`
     * anywhere; `Bearer realm="api", error="invalid_token"` passes, while `Basic realm="x"` or a
     * Bearer header without an error attribute fails. Locale.US keeps the lower-casing independent
     * of the device locale.
     */
    public static boolean isHeaderLikelyToBeBearerTokenWwwAuthenticateFormatted(String header)
    {
        return header != null
                && header.length() != 0
                && header.toLowerCase(Locale.US).startsWith("Bearer realm=\"".toLowerCase(Locale.US))
                && header.toLowerCase(Locale.US).contains("error=");
    }

    public static WwwAuthenticateHeaderData parse(String header) throws ParseException
    {
        // A null or empty header fails at position 0, before any state is entered.
        if (header == null || header.length() == 0)
        {
            int position = 0;
            throw new ParseException("Unexpected WWW-Authenticate header format: '" + header + "'", position);
        }

        WwwAuthenticateHeaderData wwwAuthenticateHeaderData = new WwwAuthenticateHeaderData();

        // Shared parse state: the challenge receiving attributes, the current mode, the characters
        // gathered so far, and the attribute name waiting for its value.
        WwwAuthenticateChallenge currentChallenge = null;
        ParsingMode currentParsingMode = ParsingMode.ExpectingSchemeStart;
        String currentToken = "";
        String currentAttributeName = "";

        for (int index = 0; index < header.length(); ++index)
        {
            Character character = header.charAt(index);

            switch (currentParsingMode)
            {
                // The first character must start the scheme, so leading whitespace or a quote
                // fails at position 1.
                case ExpectingSchemeStart:
                {
                    if (!isValidSchemeCharacter(character))
                        throwParseException(currentParsingMode, character, index, header);

                    currentToken += character;
                    currentParsingMode = ParsingMode.ExpectingSchemeEnd;
                    break;
                }

                case ExpectingSchemeEnd:
                {
                    boolean isWhitespace = Character.isWhitespace(character);
                    if (isWhitespace)
                    {
                        // The scheme is compared ignoring case, so "bearer" also yields a
                        // BearerChallenge; any other scheme keeps its text in a generic challenge.
                        if (currentToken.equalsIgnoreCase("Bearer"))
                            currentChallenge = new BearerChallenge();
                        else
                            currentChallenge = new WwwAuthenticateChallenge(currentToken);

                        // The challenge is added to the result at once, and later attributes reach
                        // it through the same reference. A header made only of a scheme, such as
                        // "Bearer", never meets whitespace and returns with no challenge.
                        wwwAuthenticateHeaderData.getChallenges().add(currentChallenge);

                        currentToken = "";
                        currentParsingMode = ParsingMode.ExpectingAttributeNameStart;
                    }
                    else
                    {
                        if (!isValidSchemeCharacter(character))
                            throwParseException(currentParsingMode, character, index, header);

                        currentToken += character;
                    }
                    break;
                }

                case ExpectingAttributeNameStart:
                {
                    boolean isWhitespace = Character.isWhitespace(character);
                    // Whitespace and commas between pairs are skipped.
                    if (!isWhitespace && character != ',')
                    {
                        if (!isValidAttributeNameCharacter(character))
                            throwParseException(currentParsingMode, character, index, header);

                        currentToken += character;
                        currentParsingMode = ParsingMode.ExpectingAttributeNameEnd;
                    }
                    break;
                }

                case ExpectingAttributeNameEnd:
                {
                    // A name ends only at '='. Whitespace before it, as in "realm =", is rejected.
                    boolean isEquals = character == '=';
                    if (isEquals)
                    {
                        currentAttributeName = currentToken;
                        currentToken = "";
                        currentParsingMode = ParsingMode.ExpectingAttributeValueStart;
                    }
                    else
                    {
                        if (!isValidAttributeNameCharacter(character))
                            throwParseException(currentParsingMode, character, index, header);

                        currentToken += character;
                    }
                    break;
                }

                case ExpectingAttributeValueStart:
                {
                    boolean isQuote = character == '"';
                    if (isQuote)
                    {
                        currentParsingMode = ParsingMode.ExpectingAttributeQuotedValueEnd;
                    }
                    else
                    {
                        // Whitespace after '=' is kept in the token rather than skipped, so it
                        // becomes part of the value: `error= "x"` stores " x".
                        boolean isWhitespace = Character.isWhitespace(character);
                        if (!isWhitespace)
                        {
                            currentToken += character;
                            currentParsingMode = ParsingMode.ExpectingAttributeUnquotedValueEnd;
                        }
                        else
                        {
                            currentToken += character;
                        }
                    }
                    break;
                }

                // There is no escape handling. Everything up to the next quote, including commas
                // and backslashes, is kept. A quoted value still open at the end of the header is
                // dropped without an error.
                case ExpectingAttributeQuotedValueEnd:
                {
                    boolean isQuote = character == '"';
                    if (isQuote)
                    {
                        String attributeValue = currentToken;
                        currentToken = "";
                        currentChallenge.getAttributeNameValuePairs().put(currentAttributeName.toLowerCase(Locale.US), attributeValue);
                        currentParsingMode = ParsingMode.ExpectingAttributeNameStart;
                    }
                    else
                    {
                        currentToken += character;
                    }
                    break;
                }

                case ExpectingAttributeUnquotedValueEnd:
                {
                    boolean isWhitespace = Character.isWhitespace(character);
                    // An unquoted value ends at whitespace or a comma.
                    if (isWhitespace || character == ',')
                    {
                        String attributeValue = currentToken;
                        currentToken = "";
                        currentChallenge.getAttributeNameValuePairs().put(currentAttributeName.toLowerCase(Locale.US), attributeValue);
                        currentParsingMode = ParsingMode.ExpectingAttributeNameStart;
                    }
                    else
                    {
                        currentToken += character;
                    }
                    break;
                }
            }
        }

        // Store an unquoted value that runs to the end of the header
        if (currentParsingMode == ParsingMode.ExpectingAttributeUnquotedValueEnd)
            currentChallenge.getAttributeNameValuePairs().put(currentAttributeName.toLowerCase(Locale.US), currentToken);

        // Trace for `Bearer realm="api", error=invalid_token`: one BearerChallenge with realm=api,
        // and error=invalid_token stored by the step after the loop. A trailing name with no '='
        // is dropped.
        return wwwAuthenticateHeaderData;
    }

    private static boolean isValidSchemeCharacter(char character)
    {
        return !Character.isWhitespace(character) && character != '"';
    }

    private static boolean isValidAttributeNameCharacter(char character)
    {
        return !Character.isWhitespace(character) && character != '"';
    }

    /**
     * Always throws. The reported position is one-based, so a bad character at index 6 is reported
     * as position 7, both in the message and as the error offset.
     */
    private static void throwParseException(ParsingMode parsingMode, char foundCharacter, int characterIndex, String header) throws ParseException
    {
        String parsingModeDisplayName = "";
        switch (parsingMode)
        {
            case ExpectingSchemeStart:
                parsingModeDisplayName = "scheme start";
                break;
            case ExpectingSchemeEnd:
                parsingModeDisplayName = "scheme end";
                break;
            case ExpectingAttributeNameStart:
                parsingModeDisplayName = "attribute name start";
                break;
            case ExpectingAttributeNameEnd:
                parsingModeDisplayName = "attribute name end";
                break;
            case ExpectingAttributeValueStart:
                parsingModeDisplayName = "attribute value start";
                break;
            case ExpectingAttributeQuotedValueEnd:
                parsingModeDisplayName = "attribute quoted value end";
                break;
            case ExpectingAttributeUnquotedValueEnd:
                parsingModeDisplayName = "attribute unquoted value end";
                break;
        }

        String errorMessage = String.format(Locale.US, "Unexpected WWW-Authenticate header format. Expecting %s but found character: '%c' at position %d. " +
                "Header text: '%s'", parsingModeDisplayName, foundCharacter, characterIndex + 1, header);
        throw new ParseException(errorMessage, characterIndex + 1);
    }

    /**
     * Each state says what the next character may be. A state changes only when a delimiter is
     * seen: whitespace ends the scheme, '=' ends a name, and a quote, whitespace or comma ends a
     * value.
     */
    private enum ParsingMode
    {
        ExpectingSchemeStart,
        ExpectingSchemeEnd,
        ExpectingAttributeNameStart,
        ExpectingAttributeNameEnd,
        ExpectingAttributeValueStart,
        ExpectingAttributeQuotedValueEnd,
        ExpectingAttributeUnquotedValueEnd
    }
}
