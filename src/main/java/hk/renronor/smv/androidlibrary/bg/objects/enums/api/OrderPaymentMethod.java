/*
 * Lists the two ways an order can be paid.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum OrderPaymentMethod {
    Transfer,
    Cash
}
