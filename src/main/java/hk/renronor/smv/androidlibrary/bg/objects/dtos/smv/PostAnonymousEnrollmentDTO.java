/*
 * Holds an anonymous enrollment reply: a success flag, a username and a password.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

public class PostAnonymousEnrollmentDTO {

    public boolean success;
    public String username;
    public String password;
}
