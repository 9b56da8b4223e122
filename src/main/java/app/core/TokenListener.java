/*
 * Callbacks for a session-token result and a token update result.
 */
package app.core;

public interface TokenListener {
    public void onStokenReceived(String result, String stoken);

    void onUpdate(String result, String token);
}
