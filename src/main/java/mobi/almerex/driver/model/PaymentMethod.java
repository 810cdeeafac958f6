/*
 * Enumerates three payment methods, each carrying a readable name that getName returns.
 */
package mobi.almerex.driver.model;

public enum PaymentMethod {

    ONLINE("Online"),
    CASH("Cash"),
    INTEGRATED("Integrated");

    private final String name;

    public String getName() {
        return name;
    }

    PaymentMethod(String name) {
        this.name = name;
    }

}
