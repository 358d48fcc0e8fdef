/*
 * Wraps a top-level JSON array of queue directions. Each direction has an id read from
 * QueueDirection_Id, a string-keyed name map and its regions given as plain integer ids.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class GetQueueDirectionListDTO {

    public final List<QueueDirection> queueDirections;

    @JsonCreator
    public GetQueueDirectionListDTO(List<QueueDirection> queueDirections) {
        this.queueDirections = queueDirections;
    }

    public static class QueueDirection {

        @JsonProperty("QueueDirection_Id")
        public int queueDirectionId;

        public Map<String, String> name;

        public List<Integer> regions;

    }

}
