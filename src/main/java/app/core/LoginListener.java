package app.core;

public interface LoginListener {
    /**
     * result is LoginTask's result string, "success" or "fail".
     */
    void onLoginResult(String result, String sessionCookie, String tokenCookie);
}
