/*
 * Lists user roles, including drivers, guests, staff, admins and speeding sources.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum UserRole {
    Driver,
    Guest,
    Member,
    Staff,
    Admin,
    TrafficSpeedingSource
}
