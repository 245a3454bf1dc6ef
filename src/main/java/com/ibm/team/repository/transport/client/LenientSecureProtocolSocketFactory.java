package com.ibm.team.repository.transport.client;

import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * This class creates a factory based on a secure socket implementation, but creates interruptable sockets. 
 * <p>
 * 
 * Certificates are checked with a {@link SSLUtils#getTrustingTrustManager() trusting trust manager}.
 */
public class LenientSecureProtocolSocketFactory extends
		SecureInterruptableSocketFactory
{
	
	private static final LenientSecureProtocolSocketFactory factory = new LenientSecureProtocolSocketFactory();
	public static final String SSL = "SSL";


	public static ProtocolSocketFactory getFactory()
	{
		return factory;
	}

	private LenientSecureProtocolSocketFactory()
	{
		super(SSLUtils.getTrustingTrustManager());
	}


}
