/*
 * Holds an auth reply: token, refresh token, an expireIn value and representId.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class PostAuthDTO {

    public long expireIn;
    public String token;
    public String refreshToken;
    public long representId;
}
