/*
 * Builds the server base URL on port 8081, used for inbox links.
 */
package app.core;

public abstract class ServerUrls {
    private static final short baseUrlPort = 8081;
    public static final String baseUrl = "https://www.studydoc.example:" + baseUrlPort;
}
