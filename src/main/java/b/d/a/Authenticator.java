package b.d.a;

import java.net.Proxy;
import java.net.UnknownHostException;

//-------------------------------------------------------------------------------------------------
public interface Authenticator
{
    //---------------------------------------------------------------------------------------------
    public x authenticate(Proxy proxy, z response) throws UnknownHostException;

    //---------------------------------------------------------------------------------------------
    public x authenticateProxy(Proxy proxy, z response) throws UnknownHostException;
}
//-------------------------------------------------------------------------------------------------
