package mobi.almerex.driver.model;

/**
 * Body of the login call: the username and password typed in the login form.
 */
public class LoginFormData {

    private final String username;
    private final String password;

    /**
     * Neither value is checked here; empty or null input is kept as given.
     */
    public LoginFormData(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
