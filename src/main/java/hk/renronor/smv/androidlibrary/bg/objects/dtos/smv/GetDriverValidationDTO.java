/*
 * Reports whether driver details and vehicle details have each been submitted.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class GetDriverValidationDTO {

    public boolean driverSubmitted;
    public boolean vehicleSubmitted;

}
