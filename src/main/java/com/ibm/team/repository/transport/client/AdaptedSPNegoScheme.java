/*
 * Extends the HttpClient SPNEGO scheme at two points. It builds each GSS token itself, requesting
 * mutual authentication and credential delegation toward the HTTP service on the target host. It
 * also rebuilds the Negotiate header produced by the base class, decoding the token text again as
 * UTF-8. The base class drives the handshake and calls generateGSSToken.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.HttpUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.auth.SPNegoScheme;
import org.apache.http.message.BufferedHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

    public class AdaptedSPNegoScheme extends SPNegoScheme {
        
        private final Log log = LogFactory.getLog(getClass());

        private static final String NEGOTIATE = ": Negotiate "; //$NON-NLS-1$
        
        public AdaptedSPNegoScheme() {
            super();           
        }        

        public AdaptedSPNegoScheme(boolean stripPort) {
            super(stripPort);
         
        }

        /**
         * A null input becomes an empty array, so the first leg sends no server token. The context
         * is created with null credentials, so the GSS layer uses the default credentials of the
         * current login rather than the credentials argument.
         */
        protected byte[] generateGSSToken(final byte[] input, final Oid oid, final String authServer, final Credentials credentials) throws GSSException {
             byte[] token = input;
            if (token == null) {
                token = new byte[0];
            }
            GSSManager manager = getManager();
            GSSName serverName = manager.createName("HTTP@" + authServer, GSSName.NT_HOSTBASED_SERVICE); //$NON-NLS-1$
            GSSContext gssContext = manager.createContext(
                    serverName.canonicalize(oid),
                    oid,
                    null,
                    GSSContext.INDEFINITE_LIFETIME);
            gssContext.requestMutualAuth(true);
            gssContext.requestCredDeleg(true);
            return gssContext.initSecContext(token, 0, token.length);
        }

        @Override
        public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context)
                throws org.apache.http.auth.AuthenticationException {
            // The base header prints as "Authorization: Negotiate <token>" or the Proxy- form, and
            // removing the prefix length leaves the token. For a proxy, "Proxy-Authorization:
            // Negotiate " is 31 characters, so substring(31) starts at the token.
            Header oldHeader = super.authenticate(credentials, request, context);
            String oldHeaderStr = oldHeader.toString();
            String startOfAuthenticationHeader ;
            
            // Initiating the challenge/response...
            // go from: Proxy-Authorization: Negotiate YII.....ChI=}
            // to the token YII....ChI=}
            if (isProxy()) {
                startOfAuthenticationHeader = "Proxy-Authorization: Negotiate ";
            } else {
                startOfAuthenticationHeader = "Authorization: Negotiate ";
            }
            String oldTokenStr = oldHeaderStr.substring(startOfAuthenticationHeader.length()).trim();
            
            // Re-decode the token bytes of the platform encoding as UTF-8
            byte[] bytesInPlatform = oldTokenStr.getBytes();
            // The token is encoded with the platform default charset and then decoded as UTF-8.
            // For Base64 text on an ASCII-compatible platform, the text comes out unchanged.
            String newTokenstr = new String(bytesInPlatform, HttpUtil.CharsetEncoding.UTF8.toCharset());
            if(log.isDebugEnabled())
            {
                log.debug("Corrected negotiate response token encoding");
            }
            // BufferedHeader splits the header name at the colon, so the rebuilt text must keep
            // the "Name: Negotiate " prefix. The buffer grows past its initial 32 characters as
            // needed.
            CharArrayBuffer newBuffer = new CharArrayBuffer(32);
            newBuffer.append(startOfAuthenticationHeader);
            newBuffer.append(newTokenstr);
            return new BufferedHeader(newBuffer);      

        }
        
    }
