package app.core;

public interface LoginListener {
    /**
     * The first argument receives LoginTask's result string, "success" or "fail", not a token.
     */
    void onLoginResult(String stoken, String scookie, String tcookie);
}
