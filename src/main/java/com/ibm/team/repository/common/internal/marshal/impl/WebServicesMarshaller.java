package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.transport.internal.services.Response;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodType;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlsoap.schemas.soap.envelope.Body;
import org.xmlsoap.schemas.soap.envelope.Envelope;
import org.xmlsoap.schemas.soap.envelope.Fault;

/**
 * Marshals service calls: a request from the client, a response or a fault
 * from the server, each in an {@code <envelope>}.
 */
public class WebServicesMarshaller implements Marshaller {

	/**
	 * A service call as the server reads it.
	 */
	public static final class ServiceRequest {

		private final String methodName;
		private final Object[] arguments;

		public ServiceRequest(String methodName, Object[] arguments) {
			this.methodName = methodName;
			this.arguments = arguments;
		}

		public String getMethodName() {
			return methodName;
		}

		public Object[] getArguments() {
			return arguments;
		}
	}

	/**
	 * Writes a request envelope.
	 *
	 * @param parameterTypes the method's parameter types, to check the number of arguments (may be null)
	 * @param args the arguments, null for none
	 * @param flags not used
	 */
	public void marshalServiceRequest(String methodName, String interfaceName, Class<?>[] parameterTypes, Object[] args, int flags, OutputStream out) throws MarshallingException {
		Object[] values = args != null ? args : new Object[0];
		if (parameterTypes != null && parameterTypes.length != values.length)
			throw new MarshallingException(methodName + " takes " + parameterTypes.length + " arguments, not " + values.length);
		Document document = XmlCodec.newDocument();
		Element request = newEnvelope(document, "request");
		request.setAttribute("interface", interfaceName);
		request.setAttribute("method", methodName);
		for (Object value : values)
			request.appendChild(XmlCodec.encode(document, value, 0));
		XmlCodec.write(document, out);
	}

	/**
	 * Reads a reply; items are loaded with the thread's context class loader,
	 * else this class's loader.
	 *
	 * @return the {@link Envelope}, or null for a null or empty body
	 */
	public Object demarshalInputStreamToObject(InputStream in) throws MarshallingException {
		Element root = XmlCodec.parse(in);
		if (root == null)
			return null;
		Element content = content(root);
		switch (content.getTagName()) {
		case "response":
			Object value = XmlCodec.decode(XmlCodec.single(content), XmlCodec.loader(null), 0);
			return new Envelope(new Body(new Response(XmlCodec.attribute(content, "method"), value), null));
		case "fault":
			String message = content.hasAttribute("message") ? content.getAttribute("message") : null;
			return new Envelope(new Body(null, new Fault(XmlCodec.attribute(content, "class"), message)));
		default:
			throw new MarshallingException("unexpected <" + content.getTagName() + "> in a reply");
		}
	}

	/**
	 * @return the response's value for the return type: null for void, the
	 *         boxed value for a primitive type
	 * @throws MarshallingException when the value does not fit the type
	 */
	public Object getResponseReturnValue(Response response, Class<?> returnType) throws MarshallingException {
		if (returnType == void.class || returnType == Void.class)
			return null;
		if (response == null)
			throw new MarshallingException("no response");
		Object value = response.getValue();
		Class<?> type = MethodType.methodType(returnType).wrap().returnType();
		if (value == null ? returnType.isPrimitive() : !type.isInstance(value))
			throw new MarshallingException("the value " + value + " of " + response.getMethod() + " is not a " + returnType.getName());
		return value;
	}

	/**
	 * Reads a request envelope (server side).
	 *
	 * @param loader loads the classes of the arguments; null for the thread's context class loader
	 */
	public ServiceRequest demarshalServiceRequest(InputStream in, ClassLoader loader) throws MarshallingException {
		Element root = XmlCodec.parse(in);
		if (root == null)
			throw new MarshallingException("empty request");
		Element request = content(root);
		if (!"request".equals(request.getTagName()))
			throw new MarshallingException("unexpected <" + request.getTagName() + "> in a request");
		List<Element> values = XmlCodec.elements(request);
		Object[] arguments = new Object[values.size()];
		ClassLoader argumentLoader = XmlCodec.loader(loader);
		for (int i = 0; i < arguments.length; i++)
			arguments[i] = XmlCodec.decode(values.get(i), argumentLoader, 0);
		return new ServiceRequest(XmlCodec.attribute(request, "method"), arguments);
	}

	/**
	 * Writes a response envelope (server side); a void method's value is null.
	 */
	public void marshalServiceResponse(String methodName, Object returnValue, OutputStream out) throws MarshallingException {
		Document document = XmlCodec.newDocument();
		Element response = newEnvelope(document, "response");
		response.setAttribute("method", methodName);
		response.appendChild(XmlCodec.encode(document, returnValue, 0));
		XmlCodec.write(document, out);
	}

	/**
	 * Writes a fault envelope (server side): the exception's class and message;
	 * characters XML cannot carry become U+FFFD.
	 */
	public void marshalFault(Throwable t, OutputStream out) throws MarshallingException {
		Document document = XmlCodec.newDocument();
		Element fault = newEnvelope(document, "fault");
		fault.setAttribute("class", t.getClass().getName());
		if (t.getMessage() != null)
			fault.setAttribute("message", XmlCodec.xmlText(t.getMessage(), false));
		XmlCodec.write(document, out);
	}

	private static Element newEnvelope(Document document, String name) {
		Element envelope = document.createElement("envelope");
		document.appendChild(envelope);
		return (Element) envelope.appendChild(document.createElement(name));
	}

	private static Element content(Element root) throws MarshallingException {
		if (!"envelope".equals(root.getTagName()))
			throw new MarshallingException("<envelope> expected, found <" + root.getTagName() + ">");
		return XmlCodec.single(root);
	}
}
