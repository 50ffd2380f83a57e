package com.landadex.enel.carsharing.request;

/**
 * Defines which method to use for the HTTP request.
 * For more info, see {@link com.landadex.enel.carsharing.request.RequestHandler RequestHandler}
 */
public enum HttpMethod {
    GET(new GetRequest()),
    POST(new PostRequest()),
    PUT(new PutRequest()),
    DELETE(new DeleteRequest()),
    GENERATE_TOKEN(new GenerateTokenRequest()),
    REFRESH_TOKEN(new RefreshTokenRequest());

    /**
     * Each constant holds one handler instance shared by every request, so handlers must keep no
     * per-request state.
     */
    final RequestStrategy handler;

    HttpMethod(RequestStrategy handler) {
        this.handler = handler;
    }
}
