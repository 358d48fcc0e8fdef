/*
 * Holds the session id returned for a driver session post.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class PostDriverSessionDTO {

    public long sessionId;
}
