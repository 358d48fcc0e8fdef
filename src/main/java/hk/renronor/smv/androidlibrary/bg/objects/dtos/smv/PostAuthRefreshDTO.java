/*
 * Holds a refresh reply with the auth token fields but no representId.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class PostAuthRefreshDTO {

    public long expireIn;
    public String token;
    public String refreshToken;
}
