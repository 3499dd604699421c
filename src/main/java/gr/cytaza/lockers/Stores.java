/*
 * Holds one store's id, label, free locker count and coordinates as strings, as read from the
 * JSON. StoresActivity builds one per store entry for StoresAdapter to display.
 */
package gr.cytaza.lockers;

public class Stores {
    String store_id;
    String store_label;
    String available_lockers;
    String lat;
    String lng;
    public Stores(String store_id, String store_label, String available_lockers, String lat, String lng) {
        this.store_id = store_id;
        this.store_label = store_label;
        this.available_lockers = available_lockers;
        this.lat = lat;
        this.lng = lng;
    }
    public String getStoreID() {
        return store_id;
    }
    public String getStoreLabel() {
        return store_label;
    }
    public String getStoreAvailableLockers() {
        return available_lockers;
    }
    public String getStoreLat() {
        return lat;
    }
    public String getStoreLng() {
        return lng;
    }
}
