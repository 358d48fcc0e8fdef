/*
 * Marker type with no methods, shared by the cache and network response holders so a parser can
 * take either.
 */
package hk.renronor.smv.androidlibrary.bg.network.response.entity;

public interface ResponseEntity {

}
