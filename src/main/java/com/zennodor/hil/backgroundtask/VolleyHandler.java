package com.zennodor.hil.backgroundtask;

import com.zennodor.hil.util.PARSER_TYPE;

/**
 * Receives the body of a CustomRequest, with the parser type the request was made with.
 */
public interface VolleyHandler<T> {

    void onResponse(T response, PARSER_TYPE parserType);

    void onSessionError(String message);
}
