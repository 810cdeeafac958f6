/*
 * Lists the five states an expedition can hold, each paired with a display string equal to its
 * constant name.
 */
package mobi.almerex.driver.model;

public enum ExpeditionStatus {

    Open("Open"),
    Ready("Ready"),
    Ongoing("Ongoing"),
    Closed("Closed"),
    Deleted("Deleted");

    private final String name;

    ExpeditionStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
