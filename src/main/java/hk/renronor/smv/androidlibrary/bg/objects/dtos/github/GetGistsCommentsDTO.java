/*
 * Wraps a top-level JSON array of comments, bound whole through the single-argument creator. Each
 * comment gives a body and a created_at timestamp, which Jackson parses into a Date.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.github;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class GetGistsCommentsDTO {

    public final List<Comment> comments;

    @JsonCreator
    public GetGistsCommentsDTO(List<Comment> comments) {
        this.comments = comments;
    }

    public static class Comment {

        @JsonProperty("created_at")
        public Date createAt;
        public String body;

    }

}
