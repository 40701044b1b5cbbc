package network;

/**
 * HTTP methods the SDK's requests use.
 */
public enum RequestMethod {
    GET,
    POST
}
