/*
 * Parses a JSON response string into a ResponseDto.
 */
package com.lorlemex.data.service;

import com.lorlemex.data.dto.ResponseDto;

public interface RequestParser {
    public ResponseDto parseJSONResponse(String jsonString);
}
