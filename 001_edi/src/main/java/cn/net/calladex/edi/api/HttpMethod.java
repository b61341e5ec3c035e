package cn.net.calladex.edi.api;

/**
 * http methods enum
 *
 */
public enum HttpMethod {

    /**
     * Constant names match the HTTP verbs, so name() gives the method string.
     */
    GET,
    POST,
    PUT,
    DELETE
}
