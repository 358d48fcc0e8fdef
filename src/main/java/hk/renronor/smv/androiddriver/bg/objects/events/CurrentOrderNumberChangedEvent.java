/*
 * Immutable counts of current orders; the constructor does not check that immediate plus booking
 * equals total.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class CurrentOrderNumberChangedEvent {
    public final int total;
    public final int immediate;
    public final int booking;

    public CurrentOrderNumberChangedEvent(int total, int immediate, int booking) {
        this.total = total;
        this.immediate = immediate;
        this.booking = booking;
    }
}
