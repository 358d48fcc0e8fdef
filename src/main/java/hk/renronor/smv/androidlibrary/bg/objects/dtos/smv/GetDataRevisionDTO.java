/*
 * Wraps a top-level JSON array of revision entries. Each entry pairs a DataRevisionItem with a
 * long revision number and a long lastUpdate value, so revisions can be compared item by item.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonCreator;

import hk.renronor.smv.androidlibrary.bg.objects.enums.api.DataRevisionItem;

import java.util.List;

public class GetDataRevisionDTO {

    public final List<Revision> revisions;

    @JsonCreator
    public GetDataRevisionDTO(List<Revision> revisions) {
        this.revisions = revisions;
    }

    public static class Revision {

        public long revision;

        public DataRevisionItem item;

        public long lastUpdate;

    }

}
