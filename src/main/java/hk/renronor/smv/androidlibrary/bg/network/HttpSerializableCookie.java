/*
 * Makes a java.net.HttpCookie, which is not Serializable, storable through Java serialization. It
 * writes the cookie's fields one by one and builds a new cookie from them on read. The wrapped
 * cookie is transient and final, so after deserialization it stays null and getCookie returns the
 * rebuilt copy in clientCookie.
 */
package hk.renronor.smv.androidlibrary.bg.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

public class HttpSerializableCookie implements Serializable {

    private static final long serialVersionUID = -2709928001274758685L;

    private transient final HttpCookie cookie;
    /**
     * Set only by readObject; null for instances made through the constructor.
     */
    private transient HttpCookie clientCookie;

    public HttpSerializableCookie(HttpCookie cookie) {
        this.cookie = cookie;
    }

    public HttpCookie getCookie() {
        // Prefers the deserialized copy when there is one, otherwise uses the cookie given to the
        // constructor.
        HttpCookie bestCookie = this.cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }
        return bestCookie;
    }

    /**
     * Field order here is the stream format. readObject must read the same eleven values in the
     * same order and with the same types, or values shift into the wrong setters.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(getCookie().getName());
        out.writeObject(getCookie().getValue());
        out.writeObject(getCookie().getComment());
        out.writeObject(getCookie().getCommentURL());
        out.writeObject(getCookie().getDomain());
        out.writeLong(getCookie().getMaxAge());
        out.writeObject(getCookie().getPath());
        out.writeObject(getCookie().getPortlist());
        out.writeInt(getCookie().getVersion());
        out.writeBoolean(getCookie().getSecure());
        out.writeBoolean(getCookie().getDiscard());
    }

    /**
     * Name and value go to the HttpCookie constructor and the other nine values through setters,
     * in write order.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        clientCookie = new HttpCookie(name, value);
        clientCookie.setComment((String) in.readObject());
        clientCookie.setCommentURL((String) in.readObject());
        clientCookie.setDomain((String) in.readObject());
        clientCookie.setMaxAge(in.readLong());
        clientCookie.setPath((String) in.readObject());
        clientCookie.setPortlist((String) in.readObject());
        clientCookie.setVersion(in.readInt());
        clientCookie.setSecure(in.readBoolean());
        clientCookie.setDiscard(in.readBoolean());
    }

}
