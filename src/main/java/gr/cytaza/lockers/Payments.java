/*
 * Value holder for one payment record. The five strings set by the constructor are read back
 * through one getter each, and none of the values is parsed or checked.
 */
package gr.cytaza.lockers;

public class Payments {
    /**
     * Every value, including the date and amount, is kept as the string it was given.
     */
    String payment_id, payment_date, payment_order, payment_amount, payment_transaction;

    /**
     * Stores the arguments as given, with no null or format checks.
     */
    public Payments(String payment_id, String payment_date, String payment_order, String payment_amount, String payment_transaction){
        this.payment_id = payment_id;
        this.payment_date = payment_date;
        this.payment_order = payment_order;
        this.payment_amount = payment_amount;
        this.payment_transaction = payment_transaction;
    }

    public String getPaymentID(){
        return this.payment_id;
    }

    public String getPaymentDate(){
        return this.payment_date;
    }

    public String getPaymentOrder(){
        return this.payment_order;
    }

    public String getPaymentAmount(){
        return this.payment_amount;
    }

    public String getPaymentTransaction(){
        return this.payment_transaction;
    }

}
