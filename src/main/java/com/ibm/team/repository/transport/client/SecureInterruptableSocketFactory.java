package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.ICertificateValidator;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.internal.nls.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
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
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

/**
 * A secure socket factory that layers SSL over interruptable sockets and
 * handles server certificates whose hostname does not match.
 */
public class SecureInterruptableSocketFactory extends InterruptableSocketFactory implements
    SecureProtocolSocketFactory {

	public static final String SSL_TLS = "SSL_TLS"; //$NON-NLS-1$

	public static final String TLS = "TLS"; //$NON-NLS-1$

	public static final String SSL = "SSL"; //$NON-NLS-1$
	private static final Log LOG = LogFactory.getLog(SecureInterruptableSocketFactory.class);
	/**
	 * Maps host-port keys to certificates accepted despite a hostname mismatch. The map is static,
	 * so acceptances are shared by every factory in the process and last until it exits.
	 */
	private static final ConcurrentMap<String,X509Certificate> hostnameToCertificate = 
			new ConcurrentHashMap<String, X509Certificate>();
	
	/**
	 * The most recently established server's X.509 certificate path. 
	 */
	protected static volatile X509Certificate[] lastKnownServerCertPath;

	/**
	 * One static listener serves every socket from every factory, so lastKnownServerCertPath holds
	 * the path of whichever handshake completed last.
	 */
	protected static final HandshakeCompletedListener handshakeListener = new HandshakeCompletedListener(){
		public void handshakeCompleted(HandshakeCompletedEvent event) {
			try {
				final Certificate[] certs = event.getPeerCertificates();
				if (certs == null || certs.length == 0) {
					return;
				}
				// An array already typed as X509Certificate[] is stored as it is, without copying.
				if (certs instanceof X509Certificate[]) {
					lastKnownServerCertPath = (X509Certificate[])certs;
					return;
				}
				X509Certificate[] certPath = new X509Certificate[certs.length];
				for (int i = certs.length - 1; i >= 0; --i) {
					if (certs[i] instanceof X509Certificate) {
						certPath[i] = (X509Certificate)certs[i];
					} else {
						// not an X.509 path; keep the previous one
						return;
					}
				}
				lastKnownServerCertPath = certPath;
			} catch (SSLPeerUnverifiedException e) {
				LOG.trace(e);
			}
		}			
	};

	private final SSLContext sslContext;
	private final ICertificateValidator validator;
	
	public SecureInterruptableSocketFactory(final TrustManager trustManager) {
		this(null, trustManager, null);
	}
	
	/**
	 * Only the validator constructors supply a validator. With the TrustManager constructor, a
	 * hostname mismatch always fails with the verifier's exception.
	 */
	public SecureInterruptableSocketFactory(final ICertificateValidator validator) {
		this(null, validator);
	}

	/**
	 * Client certificate login: the key managers present the client's certificate.
	 */
	public SecureInterruptableSocketFactory(final KeyManager[] keyManagers, final ICertificateValidator validator) {
		this(keyManagers, new ValidatingX509TrustManager(validator), validator);
	}

	private SecureInterruptableSocketFactory(final KeyManager[] keyManagers, final TrustManager trustManager, final ICertificateValidator validator) {
		sslContext = SSLUtils.createSSLContext(keyManagers, trustManager);
		this.validator = validator;
	}
	
	/**
	 * Create a socket layered on an existing socket connection.
	 *
	 * @param socket Socket
	 * @param host String
	 * @param port int
	 * @param autoClose boolean
	 * @return Socket
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public Socket createSocket(final Socket socket,
                               final String host,
                               final int port,
                               final boolean autoClose)
        throws IOException, UnknownHostException {
		final SSLSocket sslSocket = (SSLSocket)
			sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// The listener is attached before the handshake, and the handshake is forced here so the
		// peer certificates exist when the hostname is verified.
		sslSocket.addHandshakeCompletedListener(handshakeListener);
		sslSocket.startHandshake();
		final BrowserCompatHostnameVerifier verifier = new BrowserCompatHostnameVerifier();
		try {
			verifier.verify(host, sslSocket);
		} catch (IOException exp){
			// If this returns normally the mismatch is tolerated and the socket is returned;
			// otherwise the exception propagates to the caller.
			handleCertificateHostnameMismatch(host, port, sslSocket, exp);
		}
		return sslSocket;
	}
	
	/**
	 * Checks run in order: this process's session cache, then the file store under the user's
	 * home, then the validator. The key is host and port, e.g. "h-443", so the same host on
	 * another port is decided separately. A certificate found in the file store is also put in the
	 * session cache, so later connections skip the disk.
	 */
	private void handleCertificateHostnameMismatch(final String host, final int port,
			final SSLSocket sslSocket, final IOException exp)
			throws SSLPeerUnverifiedException, IOException {

		X509Certificate certificate = null;
		final Certificate[] certificates = sslSocket.getSession().getPeerCertificates();
		if (certificates != null && certificates.length > 0) {
			if (certificates[0] instanceof X509Certificate) {
				certificate = (X509Certificate)certificates[0];
			}
		}
		final String hostnameKey = host+'-'+port; 
		final X509Certificate savedCertificate = hostnameToCertificate.get(hostnameKey);
		// Only the first peer certificate is compared. If it is not X.509 it stays null, which
		// matches no saved certificate.
		if (savedCertificate != null && savedCertificate.equals(certificate)) {
			return;
		} else if (isPermanentlyAccepted(hostnameKey, certificate)) {
			hostnameToCertificate.put(hostnameKey, certificate);
			return;
		} else {
			if (validator == null) {
				throw exp;
			} else {
				final CertificateException exception = new CertificateHostnameMismatchException(
						NLS.bind(Messages.getClientString("SecureInterruptableSocketFactory.ServerCertifiateHostnameMismatch"), host));//$NON-NLS-1$
				switch (validator.validate(certificate, exception)) {
					case REJECT:
						// A handshake failure, which commons-httpclient does not retry: the validator is asked once.
						throw (IOException) new SSLHandshakeException(exp.getMessage()).initCause(exp);
					case ACCEPT_SESSION:
						hostnameToCertificate.put(hostnameKey, certificate);
						break;
					case ACCEPT_PERMANENT:
						// Written to disk only; the next mismatch on this key reads it back from
						// the file.
						storePermanentlyAccepted(hostnameKey, certificate);
						break;
					default:
						break;
				}
			}
		}
	}

	private String getHostnameCertStoreDirectory() {
		final String userHome = System.getProperty("user.home"); //$NON-NLS-1$
		return userHome + "/.jazzhostnamecerts"; //$NON-NLS-1$
	}

	/**
	 * The file is parsed with CertificateFactory. A file that cannot be read counts as not
	 * accepted rather than as an error.
	 */
	private boolean isPermanentlyAccepted(final String host, final X509Certificate certificate) throws IOException {
		final String certFilename = getHostnameCertStoreDirectory()+'/'+host;
		final File file = new File(certFilename.replace('/', File.separatorChar));
		if (!file.exists()) {
			return false;
		}
		final FileInputStream input = new FileInputStream(file);
		try {
			final CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			final X509Certificate savedCertificate = (X509Certificate)cf.generateCertificate(input);
			return savedCertificate.equals(certificate);
		} catch (CertificateException exp) {
			LOG.warn(NLS.bind("The certificate in file \"{0}\" could not be read.", file.getAbsolutePath()), exp);//$NON-NLS-1$
			return false;
		} finally {
			input.close();
		}
	}
	
	/**
	 * Keeps one file per host-port key, overwritten on each store and holding the DER encoding
	 * from getEncoded. If the directory cannot be created or the certificate cannot be encoded,
	 * nothing is stored and the connection still proceeds.
	 */
	private void storePermanentlyAccepted(final String host, final X509Certificate certificate) throws IOException {
		final String dirName = getHostnameCertStoreDirectory();
		final File dir = new File(dirName);
		if (! dir.exists() ) {
			if ( ! dir.mkdirs() ) {
				LOG.warn(NLS.bind("The directory \"{0}\" could not be created", dir.getAbsolutePath()));//$NON-NLS-1$
				return;
			}
		}
		final File file = new File(dir, host);
		final FileOutputStream output = new FileOutputStream(file, false);
		try {
			final ByteBuffer buffer;
			try {
				buffer = ByteBuffer.wrap(certificate.getEncoded());
			} catch (CertificateEncodingException e) {
				LOG.warn(NLS.bind("A certificate could not be saved to file \"{0}\".", file.getAbsolutePath()), e);//$NON-NLS-1$
				return;
			}
			// A channel write may not drain the buffer in one call, so this loops until the buffer
			// is empty.
			while (buffer.hasRemaining()) {
				output.getChannel().write(buffer);
			}
		} finally {
			output.close();
		}
	}

	/**
	 * Creates a plain socket through the superclass using the given
	 * connection parameters and layers an SSL socket over it.
	 *  
	 * @param host the host name/IP
	 * @param port the port on the host
	 * @param localAddress the local host name/IP to bind the socket to
	 * @param localPort the port on the local machine
	 * @param params {@link HttpConnectionParams Http connection parameters}
	 * 
	 * @return Socket a new socket
	 * 
	 * @throws IOException if an I/O error occurs
	 * @throws UnknownHostException if the IP address of the host cannot be
	 * determined
	 * @throws ConnectTimeoutException if socket cannot be connected within the
	 * given time limit
	 */
	@Override
	public Socket createSocket(
			final String host,
			final int port,
			final InetAddress localAddress,
			final int localPort,
			final HttpConnectionParams params
	) throws IOException, UnknownHostException, ConnectTimeoutException {
		final Socket unencryptedSocket = super.createSocket(host, port, localAddress, localPort, params);
		// autoClose is true, so closing the SSL socket also closes the plain socket beneath it.
		return createSocket(unencryptedSocket, host, port, true);
	}


	@Override
	public Socket createSocket(
			final String host,
			final int port,
			final InetAddress localAddress,
			final int localPort
	) throws IOException, UnknownHostException {
		final Socket unencryptedSocket = super.createSocket(host, port, localAddress, localPort);
		return createSocket(unencryptedSocket, host, port, true);
	}

	@Override
	public Socket createSocket(final String host, final int port)
			throws IOException, UnknownHostException {
		final Socket unencryptedSocket = super.createSocket(host, port);
		return createSocket(unencryptedSocket, host, port, true);
	}

	/**
	 * Returns the contents of {@link #lastKnownServerCertPath} to the most
	 * recently established peer's certificate path.
	 * 
	 * @return a X509Certificate[] of the last known X.509 certificate path or
	 *         null if no known path exists
	 */
	public X509Certificate[] getLastKnownServerCertificatePath() {
		// Returns the shared static array itself, which is null until some handshake has yielded
		// an X.509 path.
		return lastKnownServerCertPath;
	}
}
