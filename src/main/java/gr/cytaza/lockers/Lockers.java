package gr.cytaza.lockers;

/**
 * Holds one free locker of a store as the strings parsed from the lockers JSON. The tag is what
 * a new rental names, and what the locker's QR code holds.
 */
public class Lockers {
    String locker_id;
    String tag;
    String label;

    public Lockers(String locker_id, String tag, String label) {
        this.locker_id = locker_id;
        this.tag = tag;
        this.label = label;
    }

    public String getLockerTag() {
        return tag;
    }

    public String getLockerLabel() {
        return label;
    }
}
