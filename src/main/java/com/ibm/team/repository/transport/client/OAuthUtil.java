package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.transport.TeamServiceCallContextImpl;
import com.ibm.team.repository.common.transport.TeamServiceException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.eclipse.core.runtime.IStatus;

/**
 * A utility class to help with OAuth related operations. 
 */
public class OAuthUtil {
	
    /*
     * The path of the proxy servlet responsible for
     * completing the OAuth flow on the service consumer side.
     */
    public static final String OAUTH_CALLBACK_URL = "proxyCallback";
    
    private static final String X_OAUTH_AUTHORIZATION_URL = "X-jazz-web-oauth-url";
	
    private static final String OAUTH_CALLBACK = "oauth_callback";
    public static final String AUTHORIZED_REQUEST_TOKEN_PARAM_NAME = "oauth_token";
    public static final String REQUEST_TOKEN_SECRET_PARAM_NAME = "request_token_secret";
    public static final String OAUTH_PROVIDER = "oauth_provider";
                        

	/**
	 * Handles an oauth authentication challenge by parsing the redirect information, 
	 * and redoing the call with the access tokens.
	 * @param status  status code to check
	 * @param remoteTeamServer  server with which we are communicating
	 * @param httpMethod  method used to call server
	 * @param oauthHandler handler that will provide the authorization
	 * @return  the status code obtained via the method execution and the callback.
	 * @throws URIException
	 * @throws MalformedURLException
	 * @throws TeamServiceException
	 * @throws UnsupportedEncodingException
	 * @throws URISyntaxException
	 */
	public static int handleOAuthChallenge(int status, RemoteTeamServer remoteTeamServer, HttpMethod httpMethod, IOAuthHandler oauthHandler) throws MalformedURLException, URIException, TeamServiceException, UnsupportedEncodingException, URISyntaxException{
	    // The public entry allows one extra OAuth round if the tokens from the first round are
	    // rejected.
	    return handleOAuthChallenge(status, remoteTeamServer, httpMethod, oauthHandler, true);
	}
	
	/**
	 * allowRetries is false on the recursive call, so at most two OAuth rounds happen per call.
	 */
	private static int handleOAuthChallenge(int status, RemoteTeamServer remoteTeamServer, HttpMethod httpMethod, IOAuthHandler oauthHandler, boolean allowRetries) throws MalformedURLException, URIException, TeamServiceException, UnsupportedEncodingException, URISyntaxException{
	    IOAuthHandler.IResponse oauthAuthResponse = null;
	    String[] oauthTokens = null; // [0] is oauth_token, [1] is request_token_secret, [2] is oauth_provider
		// if the response is unauthorized and contains an OAuth URL header, OAuth redirection is needed.
		if (status == HttpStatus.SC_UNAUTHORIZED) {
			Header oauthUriHeader = httpMethod.getResponseHeader(X_OAUTH_AUTHORIZATION_URL);
            // Without the header or a handler, the status is returned unchanged and nothing is
            // retried.
            if(oauthUriHeader != null && oauthHandler != null) {
                String oauthUri = oauthUriHeader.getValue();

                if (oauthUri == null || oauthUri.length() == 0) {
                    throw new IllegalArgumentException(String.format("Missing value for %s header", X_OAUTH_AUTHORIZATION_URL)); //$NON-NLS-1$
                }                    
                                     
                //parse the URI, extracting the oauth tokens and then allow the user to authorize using the url               
                oauthTokens = parseOAuthTokens(oauthUri);
                // Tokens are parsed before the handler is asked, so a URI without oauth_token
                // fails with IllegalArgumentException before any authorization prompt.
                oauthAuthResponse = oauthHandler.authorize(oauthUri);
            }
        }
        //the logic following the if block is executed if the oauth handler has been able to obtain an authorized request token
        if (oauthAuthResponse != null && oauthAuthResponse.getCallbackURL() != null) // #authorize has returned the redirect URL to make the call with the authorized token
        {
            if (oauthAuthResponse.getStatus() != null && !oauthAuthResponse.getStatus().isOK()) {
                // return the error indicated by the oauth handler as it may provide more details 
                IStatus errorStatus = oauthAuthResponse.getStatus();
                throw new TeamServiceException(errorStatus.getMessage(), errorStatus.getException(), HttpStatus.SC_UNAUTHORIZED);
            }
			// oauthTokens is set together with oauthAuthResponse, so it is non-null here; index 0
			// is never null because parseOAuthTokens throws otherwise.
			String tokenQuery = String.format("%s=%s", AUTHORIZED_REQUEST_TOKEN_PARAM_NAME, LocationUtil.encode(oauthTokens[0]));//$NON-NLS-1$
			String secretQuery = null;
			String providerQuery = null;
			
			if (oauthTokens[1] != null) {
				secretQuery = String.format("%s=%s", REQUEST_TOKEN_SECRET_PARAM_NAME, LocationUtil.encode(oauthTokens[1])); //$NON-NLS-1$
			}
			
			if (oauthTokens[2] != null) {
				// The provider value is kept undecoded by parseOAuthTokens, so it is appended
				// without encoding again.
				providerQuery = String.format("%s=%s", OAUTH_PROVIDER, oauthTokens[2]); //$NON-NLS-1$
			}
			

			// Kept so the finally block can restore the method's path whatever the retry outcome.
			String originalUri = httpMethod.getURI().getEscapedURI();			
			// remove any oauth parameters already present in the request URI
			String newUri = stripOAuthParms(originalUri);
			// insert token query before the fragment so that the hash sign and any following string is ignored during query param insertion
			Matcher matches = _queryPattern.matcher(newUri);
			// Always true: every group is optional and the lazy prefix can absorb the whole
			// string. The call is still required before group() can be used.
			matches.matches();
			String prefix = matches.group(1);
			String query = matches.group(2);
			String fragment = matches.group(3);
			if (fragment == null)
				fragment = "";
			
			StringBuffer queryBuf = new StringBuffer();
			// The query group already begins with '?', so an existing query only needs '&'. For
			// example "/x?a=1" becomes "/x?a=1&oauth_token=T" and "/x" becomes "/x?oauth_token=T".
			if (query != null) {				
				queryBuf.append(query);
				queryBuf.append('&');
			}
			
			else
			{
				queryBuf.append('?');
			}
			queryBuf.append(tokenQuery);
			if (secretQuery != null) {
				queryBuf.append('&');
				queryBuf.append(secretQuery);
			}
			
			if (providerQuery != null) {
				queryBuf.append('&');
				queryBuf.append(providerQuery);
			}

			newUri = new StringBuilder(prefix)
				.append(queryBuf.toString())
				.append(fragment).toString();
			// redo the request with the OAuth tokens
            httpMethod.releaseConnection();
			httpMethod.setRequestHeader("Connection", "Close");
            httpMethod.setPath(newUri);
            // Paired with tearDownCall in the finally block, so the call context is cleared on
            // every exit path.
            TeamServiceCallContextImpl.setUpCall(httpMethod);
            AuthenticationException authEx = null;
            try
            {
                // don't ask for user credentials to authenticate because invalid tokens will result in an authentication exception.
                status = ClientHttpUtil.executeHttpMethod(remoteTeamServer, null, httpMethod, false, true);
            }
            catch(AuthenticationException e){
                // the tokens were rejected; treat it as unauthorized and, if retries are
                // still allowed, run the OAuth challenge once more on the new response.
                status = HttpStatus.SC_UNAUTHORIZED;
                // Kept so that a retry which still ends in 401 rethrows the original rejection
                // rather than a bare status.
                authEx = e;
                if (allowRetries) {
	                try {
						status = handleOAuthChallenge(status, remoteTeamServer, httpMethod, oauthHandler, false);
					} catch (Exception ex) {
						// Any other exception is rewrapped with status code -1.
						int statusCode = -1;
						if(ex instanceof TeamServiceException){
								statusCode = ((TeamServiceException)ex).getStatusCode();
						}
						throw new TeamServiceException(ex.getMessage(), ex, statusCode);
					}
                }
            }
            catch(IOException e)
            {
                throw new TeamServiceException(e.getMessage(), e);
            }
			finally
			{
			    httpMethod.setPath(originalUri);
			    TeamServiceCallContextImpl.tearDownCall();
			}
			// If the retry succeeded, its status is returned and the first rejection is dropped.
			if((status == HttpStatus.SC_UNAUTHORIZED) && (authEx != null)){
			    throw authEx;
			}
		}			
		return status;
	}
	
	/**
	 * Parses the parameter tokens from the OAuth URI.
	 *
	 * @param uri the OAuth redirection URI
	 * @return an array containing the request token (first) and, if present, the request token secret (second)
	 *         and the oauth provider (third)
	 * @throws IllegalArgumentException if there is no oauth_token query parameter in the URI
	 */
	private static String[] parseOAuthTokens(String uri) throws URISyntaxException, UnsupportedEncodingException {
	    String oauthCallbackUri = null;
		String oauthSecret = null;
		String oauthToken = null;
		String oauthProviderUri = null;
		String[] tokens = new String[3];
		
		// The raw query keeps values percent-encoded, so an encoded '&' or '=' inside a value does
		// not split it. Each value is decoded after splitting.
		String remainingQuery = new URI(uri).getRawQuery();
		StringTokenizer st = new StringTokenizer(remainingQuery, "&"); //$NON-NLS-1$
		while (st.hasMoreTokens()){
			StringTokenizer nvSt = new StringTokenizer(st.nextToken(), "="); //$NON-NLS-1$
			if (nvSt.countTokens() == 0)
				continue;
			String name = nvSt.nextToken();
			// Names are compared in lower case, so "OAuth_Token" also matches.
			if (name.toLowerCase().equals(OAUTH_CALLBACK)) {
                oauthCallbackUri = LocationUtil.decode(nvSt.nextToken());
            } else if (name.toLowerCase().equals(AUTHORIZED_REQUEST_TOKEN_PARAM_NAME)) {
				oauthToken = LocationUtil.decode(nvSt.nextToken());
			} else {
				continue;
            }
		}
		
		// Only oauth_token is mandatory. oauth_callback and everything it carries are optional.
		if (oauthToken == null) {
			String msg = String.format("Absence of oauth token in \"%s\" during OAuth parsing and redirection handling", uri); //$NON-NLS-1$
			throw new IllegalArgumentException(msg);	
		}
		
		// the oauth_callback parameter may carry further parameters in its own query.
		if (oauthCallbackUri != null){
		    //extract the request token secret and the oauth provider
            remainingQuery = new URI(oauthCallbackUri).getRawQuery();
            if (remainingQuery != null && remainingQuery.trim().length() > 0)
            {
                st = new StringTokenizer(remainingQuery, "&"); //$NON-NLS-1$
                while (st.hasMoreTokens()){
                    StringTokenizer nvSt = new StringTokenizer(st.nextToken(), "="); //$NON-NLS-1$
                    if (nvSt.countTokens() == 0)
                        continue;
                    String name = nvSt.nextToken();
                    if (name.toLowerCase().equals(REQUEST_TOKEN_SECRET_PARAM_NAME)) {
                        oauthSecret = LocationUtil.decode(nvSt.nextToken());
                    } else if (name.toLowerCase().equals(OAUTH_PROVIDER)) {
                        // Unlike the secret, the provider value is stored undecoded.
                        oauthProviderUri = nvSt.nextToken();
                    } else {
                        continue;
                    }
                }	            
            }
		}
		   
		
		// Positions are fixed; [1] and [2] stay null when the callback or its parameters are
		// absent.
		tokens[0] = oauthToken;
		tokens[1] = oauthSecret;
		tokens[2] = oauthProviderUri;
		
		return tokens;
	}	
	
	/**
	 * Rebuilds the URI with the three OAuth parameter names handed to LocationUtil.queryString, so
	 * a retried URI does not carry the earlier tokens twice. Prefix and fragment keep their
	 * places.
	 */
	private static String stripOAuthParms(String uri) throws URISyntaxException, MalformedURLException, UnsupportedEncodingException {
		
			Matcher matches = _queryPattern.matcher(uri);
			matches.matches();
			String prefix = matches.group(1);
			String query = matches.group(2);
			String fragment = matches.group(3);
			if (fragment == null)
				fragment = "";
			
			// Drops the leading '?'; a bare "?" counts as no query at all.
			if (query != null) {
				// the query string starts with a ?
				if (query.length() > 1)
					query = query.substring(1);
				else 
					query = null;
			}
			
			Map<String, String[]> queryParms = LocationUtil.parseQueryParameters(query);
			String queryString = LocationUtil.queryString(queryParms, new String[] {OAUTH_PROVIDER, AUTHORIZED_REQUEST_TOKEN_PARAM_NAME, REQUEST_TOKEN_SECRET_PARAM_NAME});
			
			
			StringBuffer buf = new StringBuffer(prefix);
			// When no parameters remain, no '?' is written, leaving just prefix and fragment.
			if (queryString.length() != 0) {
				buf.append('?');
				buf.append(queryString);
			}
			buf.append(fragment);
		
		
		return buf.toString();
		
	}

	
		/**
		 * Splits a URI into prefix, query (with its leading '?', up to '#') and fragment. For
		 * example "/a?b=1#c?d" gives "/a", "?b=1" and "#c?d".
		 */
		static Pattern _queryPattern = Pattern.compile("^(.*?)([?][^#]*)?(#.*)?$"); //$NON-NLS-1$
}
