/*
 * Carries one rental's ten strings from the constructor to the screens that read them; nothing is
 * parsed or converted, and eight of the fields have getters while customer_id and start_store have
 * none.
 */
package gr.cytaza.lockers;

/**
 * Holds one rental row exactly as the strings parsed from the rentals JSON. An end store of "-"
 * marks a rental that is still open.
 */
public class Rentals {
    String customer_id, start_date, end_date, start_store, end_store, duration, cost, rental_id, locker_name, locker_type;

    /**
     * Every parameter is a String, so callers must keep this exact order: a swapped pair still
     * compiles and silently fills the wrong field.
     */
    public Rentals(String customer_id, String start_date, String end_date, String start_store, String end_store, String duration, String cost, String rental_id, String locker_name, String locker_type) {
        this.customer_id = customer_id;
        this.start_date = start_date;
        this.end_date = end_date;
        this.start_store = start_store;
        this.end_store = end_store;
        this.duration = duration;
        this.cost = cost;
        this.rental_id = rental_id;
        this.locker_name = locker_name;
        this.locker_type = locker_type;
    }

    public String getStartDate() {
        return start_date;
    }

    public String getEndDate() {
        return end_date;
    }

    public String getEndStore() {
        return end_store;
    }

    public String getDuration() {
        return duration;
    }

    public String getCost() {
        return cost;
    }

    public String getRentalID() {
        return rental_id;
    }

    public String getLockName() {
        return locker_name;
    }

    public String getLockType() {
        return locker_type;
    }
}
