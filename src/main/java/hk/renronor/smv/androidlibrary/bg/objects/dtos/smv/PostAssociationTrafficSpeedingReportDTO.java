/*
 * Holds the reply to a traffic speeding report post as one result string.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class PostAssociationTrafficSpeedingReportDTO {

    public String result;
}
