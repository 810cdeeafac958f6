/*
 * The camera behaviours of the map: fit the whole route, follow the bus, or leave the camera to
 * the user.
 */
package mobi.almerex.driver.ui.main;

enum MapMode {
    RouteOverview,
    Compass,
    Free
}
