/*
 * Holds the session id returned for a client session post.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class PostClientSessionDTO {

    public long sessionId;
}
