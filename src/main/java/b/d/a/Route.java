/*
 * Holds, in final fields, a target address, the proxy used to reach it and the resolved socket
 * address. The constructor rejects any null part. Equality and hashing cover all three fields, so
 * routes work as keys in hash-based collections.
 */
package b.d.a;

import java.net.InetSocketAddress;
import java.net.Proxy;

//-------------------------------------------------------------------------------------------------
public final class Route
{
    //---------------------------------------------------------------------------------------------
    final a_2 address;
    final Proxy proxy;
    final InetSocketAddress socketAddress;

    //---------------------------------------------------------------------------------------------
    public Route(a_2 address, Proxy proxy, InetSocketAddress socketAddress)
    {
        // Rejecting nulls here lets equals, hashCode and requiresTunnel dereference every field
        // without checks.
        if (address == null)
            throw new NullPointerException("address == null");

        if (proxy == null)
            throw new NullPointerException("proxy == null");

        if (socketAddress == null)
            throw new NullPointerException("inetSocketAddress == null");

        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }

    //---------------------------------------------------------------------------------------------
    public a_2 address()
    {
        return address;
    }

    //---------------------------------------------------------------------------------------------
    public Proxy proxy()
    {
        return proxy;
    }

    //---------------------------------------------------------------------------------------------
    public InetSocketAddress socketAddress()
    {
        return socketAddress;
    }

    //---------------------------------------------------------------------------------------------
    public boolean requiresTunnel()
    {
        // A tunnel is needed only when the address's i field is set and the proxy is an HTTP
        // proxy; direct and SOCKS routes never tunnel.
        return address.i != null && proxy.type() == Proxy.Type.HTTP;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public boolean equals(Object obj)
    {
        // instanceof is also false for null, so equals(null) returns false.
        if (!(obj instanceof Route))
            return false;

        Route other = (Route) obj;
        return address.equals(other.address) &&
            proxy.equals(other.proxy) &&
            socketAddress.equals(other.socketAddress);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public int hashCode()
    {
        // Starting from 17, each step multiplies by 31 and adds the next field's hash, with
        // overflow wrapping silently; it uses the same fields as equals, so equal routes hash
        // alike.
        int result = 17;
        result = 31 * result + address.hashCode();
        result = 31 * result + proxy.hashCode();
        result = 31 * result + socketAddress.hashCode();

        return result;
    }
}
//-------------------------------------------------------------------------------------------------
