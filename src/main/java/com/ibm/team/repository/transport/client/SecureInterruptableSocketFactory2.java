package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.ICertificateValidator;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.internal.nls.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.protocol.HttpContext;

public class SecureInterruptableSocketFactory2 extends InterruptableSocketFactory2 implements LayeredConnectionSocketFactory 
{
	private static final LogUtil _logger = new LogUtil(SecureInterruptableSocketFactory2.class);
	
	public static final String TLSv12 = "TLSv1.2";
	public static final String TLSv13 = "TLSv1.3";
	private static final Log LOG = LogFactory.getLog(SecureInterruptableSocketFactory2.class);

	private final SSLContext sslContext;
	private final ICertificateValidator validator;

	/**
	 * Simple map of certificates to hostname(+port)s that have already been
	 * accepted (i.e. failed with hostname-mismatch exception in an earlier
	 * session). This is to avoid making the user approve the certificate again.
	 */
	private static final ConcurrentMap<String, X509Certificate> hostnameToCertificate = new ConcurrentHashMap<String, X509Certificate>();

	/**
	 * Saves the last known server certificate (or certificate chain).
	 */
	protected volatile X509Certificate[] lastKnownServerCertPath;

	/**
	 * Records the server certificate path of each completed handshake on sockets
	 * created by this factory.
	 */
	protected final HandshakeCompletedListener handshakeListener = new HandshakeCompletedListener() {
		public void handshakeCompleted(HandshakeCompletedEvent event) {
			_logger.debug("Handshake completed");
			
			try {
				Certificate[] certs = event.getPeerCertificates();
				if (certs == null || certs.length == 0)
					return;

				// Use the array directly if it is already X.509, otherwise convert each element.
				if (certs instanceof X509Certificate[]) {
					lastKnownServerCertPath = (X509Certificate[]) certs;
					return;
				} else {
					X509Certificate[] certPath = new X509Certificate[certs.length];
					for (int i = certs.length - 1; i >= 0; i--) {
						if (certs[i] instanceof X509Certificate) {
							certPath[i] = (X509Certificate) certs[i];
						} else {
							// hmm, can't convert? Give up.
							return;
						}
					}
					lastKnownServerCertPath = certPath;
					return;
				}
			}
			catch (SSLPeerUnverifiedException e) {
				LOG.trace(e);
			}
		}
	};

	/**
	 * Create a factory with a Trust Manager
	 * 
	 * @param tm
	 *            the trust manager to use
	 */
	public SecureInterruptableSocketFactory2(TrustManager tm) {
		this(null /* keyManagers */, tm, null);
	}

	/**
	 * Create a factory with Key and Trust Managers
	 * 
	 * @param keyManager
	 *            the key manager to use
	 * @param tm
	 *            the trust manager to use
	 */
	public SecureInterruptableSocketFactory2(KeyManager[] keyManager, TrustManager tm) {
		this(keyManager, tm, null);
	}

	/**
	 * Create a factory with a validator
	 * 
	 * @param validator
	 *            the validator to use for trimmed-down TrustManager
	 */
	public SecureInterruptableSocketFactory2(ICertificateValidator validator) {
		this(null /* keyManager */, new ValidatingX509TrustManager(validator), validator);
	}

	/**
	 * Create a factory with a Key Manager and a validator
	 * @param keyManager
	 *            the key manager to use
	 * @param validator
	 *            the validator to use for trimmed-down TrustManager
	 */
	public SecureInterruptableSocketFactory2(KeyManager[] keyManager, ICertificateValidator validator) {
		this(keyManager, new ValidatingX509TrustManager(validator), validator);
	}

	/**
	 * Create the socket with the given trust manager
	 * 
	 * @param keyManager
	 *            the key manager to use
	 * @param tm
	 *            trust manager to use
	 * @param validator
	 *            the validator to use for detailed validation after hostname
	 *            validation.
	 */
	private SecureInterruptableSocketFactory2(KeyManager[] keyManager, TrustManager tm,
			ICertificateValidator validator) {

		sslContext = SSLUtils.createSSLContext(keyManager, tm);
		this.validator = validator;
		_logger.debug("Created factory");
	}

	public Socket createLayeredSocket(Socket socket, String target, int port,
						HttpContext httpContext) throws IOException, UnknownHostException{
		return createEncryptedSocket(socket, target, port);
	}
	
	public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
			 InetSocketAddress localAddress,
             HttpContext context) throws IOException {
		
		Socket socket = super.connectSocket(connectTimeout, sock, host, remoteAddress, localAddress, context);
		return  createEncryptedSocket(socket, host.getHostName(), remoteAddress.getPort());
	}


	private void handleCertificateHostnameMismatch(String host, int port,
			SSLSocket s, IOException e) throws SSLPeerUnverifiedException, IOException {
		_logger.debug("Handling certificate hostname mismatch");
		X509Certificate serverCert = null;
		Certificate[] certs = s.getSession().getPeerCertificates();
		if (certs != null && certs.length > 0	&& certs[0] instanceof X509Certificate)
			serverCert = (X509Certificate) certs[0];

		// Certificate already accepted for this host and port during this session?
		String hostnamePort = host + '-' + port;
		X509Certificate previousCert = hostnameToCertificate.get(hostnamePort);
		if (previousCert != null && previousCert.equals(serverCert)) {
			_logger.debug("Saved certificate found");
			return;
		}

		// See if this cert is permanently saved
		if (isPermanentlyAccepted(hostnamePort, serverCert)) {
			_logger.debug("Certificate permanently accepted");
			hostnameToCertificate.put(hostnamePort, serverCert);
			return;
		}

		// Shall we try to ask the user?
		if (validator != null) {
			_logger.debug("Validating certificate acceptance");
			CertificateException excuse = new CertificateHostnameMismatchException(NLS
				.bind(Messages.getClientString("SecureInterruptableSocketFactory.ServerCertifiateHostnameMismatch"), host)); //$NON-NLS-1$

			switch (validator.validate(serverCert, excuse)) {
				case ACCEPT_PERMANENT:
					// saves to file
					storePermanentlyAccepted(hostnamePort, serverCert);
					break;
				case ACCEPT_SESSION:
					// save to session memory
					hostnameToCertificate.put(hostnamePort, serverCert);
					break;
				case REJECT:
					throw e;
			}
		} else {
			throw e;
		}
	}

	private String getHostnameCertStoreDirectory() {
		String userHome = System.getProperty("user.home");
		return userHome + "/.jazzhostnamecerts"; //$NON-NLS-1$
	}

	private boolean isPermanentlyAccepted(String hostnamePort, X509Certificate serverCert) throws IOException {
		String certFilenameString = getHostnameCertStoreDirectory() + '/' + hostnamePort;
		certFilenameString = certFilenameString.replace('/', File.separatorChar);
		File certFilename = new File(certFilenameString);
		if (!certFilename.exists()) {
			return false;
		}

		FileInputStream fis = new FileInputStream(certFilename);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			X509Certificate stored = (X509Certificate)cf.generateCertificate(fis);
			return stored.equals(serverCert);
		} catch (CertificateException e) {
			LOG.warn(NLS.bind("The certificate in file \"{0}\" could not be read.", certFilename.getAbsolutePath()), e); //$NON-NLS-1$
			return false;
		} finally {
			fis.close();
		}
	}

	private void storePermanentlyAccepted(String hostnamePort,
			X509Certificate serverCert) throws IOException {
		_logger.debug("Storing permanently accepted certificate");
		File hostnameCertStore = new File(getHostnameCertStoreDirectory());
		if (!hostnameCertStore.exists() && !hostnameCertStore.mkdirs()) {
			LOG.warn(NLS.bind("A directory \"{0}\" could not be created to permanently store the accepted certificate", //$NON-NLS-1$
									hostnameCertStore.getAbsolutePath()));
			return;
		}
		File certFilename = new File(hostnameCertStore, hostnamePort);
		FileOutputStream fos = new FileOutputStream(certFilename, false);
		try {
			ByteBuffer bb;
			try {
				bb = ByteBuffer.wrap(serverCert.getEncoded());
			} catch (CertificateEncodingException e) {
				LOG.warn(NLS.bind("A certificate could not be saved to file \"{0}\".", certFilename.getAbsolutePath()), e); //$NON-NLS-1$
				return;
			}
			while (bb.hasRemaining()) {
				fos.getChannel().write(bb);
			}
		} finally {
			fos.close();
		}
	}

	private Socket createEncryptedSocket(Socket unencrypted, String host, int port)
			throws IOException, UnknownHostException {
		_logger.debug("Creating encrypted socket");
		boolean failure = true;
		try {
			Socket socket = createSocket(unencrypted, host, port, true);

			failure = false;
			return socket;
		} finally {
			if (failure && unencrypted.getChannel() != null) {
				_logger.debug("Failure creating encrypted socket");
				unencrypted.getChannel().close();
			}
		}
	}
	
	private Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslSkt = (SSLSocket) this.sslContext.getSocketFactory().createSocket(
				s, host, port, autoClose);
		sslSkt.addHandshakeCompletedListener(handshakeListener);
		_logger.debug("Starting handshake");
		sslSkt.startHandshake();

		// After the handshake, verify the server hostname against the certificate
		BrowserCompatHostnameVerifier hostNameVerifier = new BrowserCompatHostnameVerifier(); 

		try {
			_logger.debug("Verifying hostname");
			hostNameVerifier.verify(host, sslSkt);
		} catch (IOException e) {
			handleCertificateHostnameMismatch(host, port, sslSkt, e);
			
		} // catch
		
		return sslSkt;
	}

	/**
	 * @return the last known server certificate path
	 */
	public X509Certificate[] getLastKnownServerCertificatePath() {
		return this.lastKnownServerCertPath;
	}
}
