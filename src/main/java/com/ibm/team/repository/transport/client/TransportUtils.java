package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;

public class TransportUtils {

	
	/**
	 * Add the X-com-ibm-team-userid header if required.
	 * @param userId the userid, or null to prevent setting the header
	 * @param method the HTTP method to set the header on
	 */
	public static void addUseridHeader(String userId, HttpRequest method) {
		if (userId == null) {
			return;
		}
		
		try {
			userId = URLEncoder.encode(userId, HttpUtil.CharsetEncoding.UTF8.name());
		}
		catch (UnsupportedEncodingException ex) {
			// should never happen, UTF-8 is always supported
		}
		
		method.addHeader("X-com-ibm-team-userid", userId);
	}
	
	public static void addUseridHeader(String userId, HttpMethod method) {
		if (userId == null) {
			return;
		}
		
		try {
			userId = URLEncoder.encode(userId, HttpUtil.CharsetEncoding.UTF8.name());
		}
		catch (UnsupportedEncodingException ex) {
			// should never happen, UTF-8 is always supported
		}
		
		method.addRequestHeader("X-com-ibm-team-userid", userId);
	}
	
	/**
	 * Add the Accept-Language header derived from the client's locale.
	 * @param method the HTTP method to set the header on
	 */
	public static void setAcceptLanguageHeader(HttpRequest method) {
		if (method == null) {
			throw new IllegalArgumentException("method must not be null");
		}
		
		Locale locale = Locale.getDefault();
		StringBuffer buffer = new StringBuffer(locale.getLanguage());
		String country = locale.getCountry();
		if (country.length() > 0) {
			buffer.append('-').append(country);
		}
		
		String variant = locale.getVariant();
		if (variant.length() > 0) {
			buffer.append('-').append(variant);
		}
		
		String headerVal = buffer.toString();
		
		// set the header, replacing any previous values
		method.setHeader("Accept-Language", headerVal);
	}
	

	/**
	 * Convert an inputStream to an HttpEntity
	 * @param inputStream the content to wrap
	 * @param contentLength -1 if not known
	 * @param contentType The content type of the file
	 * @return a buffered entity holding the content
	 * @throws IOException
	 */
	public static HttpEntity createHttpEntity(InputStream inputStream, long contentLength, String contentType) throws IOException {
		InputStreamEntity ise = new InputStreamEntity(inputStream, contentLength);
		if (null != contentType && !contentType.isEmpty())
			ise.setContentType(contentType);
		return new BufferedHttpEntity(ise);
	}
}
