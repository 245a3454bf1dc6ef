package com.ibm.team.repository.transport.internal.client;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Supplies the POST methods the client sends, so a caller can replace the default
 * (see ClientHttpUtil.setMethodProvider).
 */
public interface MethodProvider {

	/**
	 * @param uri the path (and query) to post to
	 * @return a new, unexecuted POST method for the uri
	 */
	public PostMethod createPostMethod(String uri);
}
