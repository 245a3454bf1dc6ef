/*
 * Converts values to a small XML form and back for the item and web-services marshallers. encode
 * turns null, strings, boxed primitives, arrays of those or of items, and IItem objects into a
 * tree of value elements; decode rebuilds the object, loading each named class through the given
 * loader and checking it before anything is instantiated. Callers take a document from
 * newDocument, fill it, and hand it to write; incoming bytes go through parse, then elements,
 * single and attribute, which throw MarshallingException on any unexpected shape. encode and
 * decode pass a depth counter that MAX_DEPTH caps.
 */
package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XML form shared by the marshallers: secure parsing, writing, and the
 * codec of the {@code <value>} element.
 */
final class XmlCodec {

	/** Deepest nesting of values written or read; also stops cyclic items. */
	private static final int MAX_DEPTH = 256;

	/**
	 * Keys are exact runtime classes, since encode looks them up with getClass(); the names are
	 * also the type attribute values that decode switches on.
	 */
	private static final Map<Class<?>, String> SCALARS = Map.of(String.class, "string", Integer.class, "int", Long.class, "long", Short.class, "short", Byte.class, "byte", Boolean.class, "boolean", Double.class, "double", Float.class, "float", Character.class, "char");

	/**
	 * Lets decodeArray resolve a component name such as "int", which Class.forName cannot load
	 * because primitive classes have no loadable binary name.
	 */
	private static final Map<String, Class<?>> PRIMITIVES = Map.of("int", int.class, "long", long.class, "short", short.class, "byte", byte.class, "boolean", boolean.class, "double", double.class, "float", float.class, "char", char.class);

	/**
	 * One factory is shared by every thread, so newBuilder locks it while creating a builder.
	 */
	private static final DocumentBuilderFactory BUILDERS = newBuilderFactory();

	/**
	 * Shared like BUILDERS and locked in write while a transformer is created.
	 */
	private static final TransformerFactory TRANSFORMERS = TransformerFactory.newInstance();

	private XmlCodec() {
	}

	private static DocumentBuilderFactory newBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Any document containing a DOCTYPE declaration becomes a fatal parse error, so no
			// document can declare its own entities.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// External entities and external DTD loading are switched off as well, so parsing
			// never opens another resource.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// Failing here aborts the class's static initialization, so no builder is ever made
			// without these features.
			throw new IllegalStateException(e);
		}
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	private static DocumentBuilder newBuilder() throws MarshallingException {
		DocumentBuilder builder;
		try {
			synchronized (BUILDERS) {
				// Each call gets a fresh builder because a DocumentBuilder must not be used by two
				// threads at once; only the factory call needs the lock.
				builder = BUILDERS.newDocumentBuilder();
			}
		} catch (ParserConfigurationException e) {
			throw new MarshallingException(e.getMessage(), e);
		}
		// fatal errors are thrown, nothing is printed
		builder.setErrorHandler(new DefaultHandler());
		return builder;
	}

	/**
	 * @return an empty document
	 */
	static Document newDocument() throws MarshallingException {
		Document document = newBuilder().newDocument();
		document.setXmlStandalone(true);
		return document;
	}

	/**
	 * Writes the document in UTF-8; the stream is flushed, not closed.
	 */
	static void write(Document document, OutputStream out) throws MarshallingException {
		try {
			Transformer transformer;
			synchronized (TRANSFORMERS) {
				// A new transformer is made per call for the same reason as newBuilder; only the
				// factory is shared.
				transformer = TRANSFORMERS.newTransformer();
			}
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(out));
			// The stream is flushed and left open, so the caller decides when the connection or
			// file ends.
			out.flush();
		} catch (TransformerException | IOException e) {
			throw new MarshallingException("cannot write the document: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses a document (no DTD, no external entities).
	 *
	 * @return the root element, or null when the input is null or holds only white space
	 */
	static Element parse(InputStream in) throws MarshallingException {
		if (in == null)
			return null;
		try {
			// A one-byte pushback lets the loop peek at each byte and return the first significant
			// one to the stream.
			PushbackInputStream input = new PushbackInputStream(in, 1);
			int b;
			do {
				b = input.read();
			} while (b == ' ' || b == '\t' || b == '\r' || b == '\n');
			if (b == -1)
				return null;
			// Putting the byte back lets the parser see the document from its first significant
			// byte, where an XML declaration must start.
			input.unread(b);
			return newBuilder().parse(input).getDocumentElement();
		} catch (SAXException | IOException e) {
			throw new MarshallingException("cannot read the document: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the child elements of the element, in order
	 */
	static List<Element> elements(Element element) {
		List<Element> result = new ArrayList<Element>();
		// Text, comment and other non-element nodes are skipped, so white space between elements
		// does not count.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element)
				result.add((Element) node);
		return result;
	}

	/**
	 * @return the only child element of the element
	 */
	static Element single(Element element) throws MarshallingException {
		List<Element> children = elements(element);
		// Both zero and two or more child elements fail.
		if (children.size() != 1)
			throw new MarshallingException("<" + element.getTagName() + "> must hold exactly one element");
		return children.get(0);
	}

	/**
	 * @return the value of a required attribute
	 */
	static String attribute(Element element, String name) throws MarshallingException {
		// hasAttribute tells a missing attribute from an empty one, since DOM getAttribute returns
		// an empty string for both.
		if (!element.hasAttribute(name))
			throw new MarshallingException("<" + element.getTagName() + "> lacks the attribute " + name);
		return element.getAttribute(name);
	}

	/**
	 * Checks that XML 1.0 can carry the text.
	 *
	 * @param strict true to fail on a character XML cannot carry, false to replace it by U+FFFD
	 * @return the text, or the text with such characters replaced
	 */
	static String xmlText(String text, boolean strict) throws MarshallingException {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length();) {
			int c = text.codePointAt(i);
			// The XML 1.0 character ranges; a lone surrogate fails because codePointAt returns it
			// unpaired, while a proper pair combines to a code point of at least 0x10000.
			boolean valid = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000;
			if (!valid && strict)
				throw new MarshallingException("character U+" + Integer.toHexString(c) + " cannot be written in XML");
			result.appendCodePoint(valid ? c : 0xFFFD);
			// Supplementary code points occupy two chars, so the index advances by two for them.
			i += Character.charCount(c);
		}
		return result.toString();
	}

	/**
	 * @return the char itself, or a backslash, 'u' and four hex digits for a char XML 1.0 cannot carry (such as NUL)
	 */
	private static String charText(char c) throws MarshallingException {
		String text = String.valueOf(c);
		// A NUL char becomes the six-character text backslash, u, 0000, which decode's char case
		// turns back into the char.
		return xmlText(text, false).equals(text) ? text : String.format("\\u%04x", Integer.valueOf(c));
	}

	/**
	 * @return the loader given, else the thread's context class loader, else the marshallers' loader
	 */
	static ClassLoader loader(ClassLoader loader) {
		if (loader == null)
			loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : XmlCodec.class.getClassLoader();
	}

	/**
	 * Encodes a value: null, a String, a boxed primitive, an array of those
	 * or of items, or an item.
	 *
	 * @return the {@code <value>} element, not yet attached
	 */
	static Element encode(Document document, Object value, int depth) throws MarshallingException {
		// Checked before the element is built, so recursion stops as soon as depth passes
		// MAX_DEPTH.
		checkDepth(depth);
		Element element = document.createElement("value");
		if (value == null) {
			element.setAttribute("type", "null");
			return element;
		}
		Class<?> type = value.getClass();
		String scalar = SCALARS.get(type);
		if (scalar != null) {
			element.setAttribute("type", scalar);
			// Strings are checked strictly, so text containing NUL fails to marshal rather than
			// being altered; chars use the escape form instead.
			element.setTextContent(value instanceof Character ? charText((Character) value) : xmlText(String.valueOf(value), true));
		} else if (type.isArray() && isComponent(type.getComponentType())) {
			element.setAttribute("type", "array");
			// getName gives "int" for a primitive component, which PRIMITIVES resolves on decode.
			element.setAttribute("component", type.getComponentType().getName());
			for (int i = 0, n = Array.getLength(value); i < n; i++)
				element.appendChild(encode(document, Array.get(value, i), depth + 1));
		} else if (value instanceof IItem) {
			element.setAttribute("type", "item");
			element.setAttribute("class", type.getName());
			try {
				for (Field field : fields(type).values()) {
					Element fieldElement = document.createElement("field");
					fieldElement.setAttribute("name", field.getName());
					// An item that refers to itself recurses here until checkDepth throws.
					fieldElement.appendChild(encode(document, field.get(value), depth + 1));
					element.appendChild(fieldElement);
				}
			} catch (IllegalAccessException | RuntimeException e) {
				throw new MarshallingException("cannot read the fields of " + type.getName(), e);
			}
		} else {
			throw new MarshallingException("cannot marshal a value of type " + type.getName());
		}
		return element;
	}

	/**
	 * Decodes a {@code <value>} element; classes are loaded with the loader,
	 * and checked before anything is instantiated.
	 */
	static Object decode(Element element, ClassLoader loader, int depth) throws MarshallingException {
		checkDepth(depth);
		if (!"value".equals(element.getTagName()))
			throw new MarshallingException("<value> expected, found <" + element.getTagName() + ">");
		String type = attribute(element, "type");
		// Arrays and items carry child elements, not text; for scalars getTextContent joins the
		// text of all descendants.
		String text = "array".equals(type) || "item".equals(type) ? null : element.getTextContent();
		try {
			switch (type) {
			case "null":
				return null;
			case "string":
				return text;
			case "int":
				// Bad text such as "12x" throws NumberFormatException, which the catch below turns
				// into a MarshallingException.
				return Integer.valueOf(text);
			case "long":
				return Long.valueOf(text);
			case "short":
				return Short.valueOf(text);
			case "byte":
				return Byte.valueOf(text);
			case "double":
				return Double.valueOf(text);
			case "float":
				return Float.valueOf(text);
			case "boolean":
				// Only exact "true" or "false" pass, because Boolean.valueOf would quietly map any
				// other text to false.
				if ("true".equals(text) || "false".equals(text))
					return Boolean.valueOf(text);
				// Breaking out of the switch reaches the final throw after the try.
				break;
			case "char":
				// A one-char text is taken literally; otherwise only charText's escape is
				// accepted, so a backslash-u-0000 text yields NUL.
				if (text.length() == 1)
					return Character.valueOf(text.charAt(0));
				if (text.matches("\\\\u[0-9a-fA-F]{4}"))
					return Character.valueOf((char) Integer.parseInt(text.substring(2), 16));
				break;
			case "array":
				return decodeArray(element, loader, depth);
			case "item":
				return decodeItem(element, loader, depth);
			default:
				throw new MarshallingException("unknown value type " + type);
			}
		} catch (NumberFormatException e) {
			throw new MarshallingException("bad " + type + " value: " + text, e);
		}
		throw new MarshallingException("bad " + type + " value: " + text);
	}

	private static Object decodeArray(Element element, ClassLoader loader, int depth) throws MarshallingException {
		String name = attribute(element, "component");
		// Primitive names are resolved first, since load cannot find them.
		Class<?> component = PRIMITIVES.get(name);
		if (component == null) {
			component = load(name, loader);
			// The component class is checked before Array.newInstance, so no array of an arbitrary
			// class is created.
			if (!isComponent(component))
				throw new MarshallingException("arrays of " + name + " are not allowed");
		}
		List<Element> values = elements(element);
		Object array = Array.newInstance(component, values.size());
		for (int i = 0; i < values.size(); i++) {
			Object value = decode(values.get(i), loader, depth + 1);
			try {
				// For a primitive component Array.set unboxes, so a null element or a string in an
				// int array throws IllegalArgumentException.
				Array.set(array, i, value);
			} catch (IllegalArgumentException e) {
				throw new MarshallingException("an array of " + name + " cannot hold " + value, e);
			}
		}
		return array;
	}

	private static Object decodeItem(Element element, ClassLoader loader, int depth) throws MarshallingException {
		String name = attribute(element, "class");
		Class<?> type = load(name, loader);
		// The IItem check runs before any constructor is looked up, so no other class is
		// instantiated.
		if (!IItem.class.isAssignableFrom(type))
			throw new MarshallingException(name + " is not an item");
		try {
			// Requires a no-argument constructor; private ones are allowed, and a missing one ends
			// in the catch below.
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object item = constructor.newInstance();
			Map<String, Field> fields = fields(type);
			for (Element fieldElement : elements(element)) {
				// Fields absent from the document keep their constructor values, while an unknown
				// name or a non-field child element fails.
				Field field = "field".equals(fieldElement.getTagName()) ? fields.get(attribute(fieldElement, "name")) : null;
				if (field == null)
					throw new MarshallingException(name + " has no field " + fieldElement.getAttribute("name"));
				field.set(item, decode(single(fieldElement), loader, depth + 1));
			}
			return item;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new MarshallingException("cannot build an item of " + name, e);
		}
	}

	/**
	 * The non-static, non-transient, non-synthetic fields of the class and its
	 * superclasses by name; a field hidden by a subclass field is left out.
	 */
	private static Map<String, Field> fields(Class<?> type) {
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		// The walk starts at the class itself, so a subclass field is kept and a same-named
		// superclass field is skipped; LinkedHashMap keeps this order for encode.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic() || fields.containsKey(field.getName()))
					continue;
				field.setAccessible(true);
				fields.put(field.getName(), field);
			}
		}
		return fields;
	}

	private static boolean isComponent(Class<?> type) {
		// void is excluded, boxed types and String count through SCALARS, and any IItem type
		// counts.
		return (type.isPrimitive() && type != void.class) || SCALARS.containsKey(type) || IItem.class.isAssignableFrom(type);
	}

	private static Class<?> load(String name, ClassLoader loader) throws MarshallingException {
		try {
			// initialize is false, so no static initializer runs before the caller checks the
			// class.
			return Class.forName(name, false, loader);
		} catch (ClassNotFoundException | LinkageError e) {
			throw new MarshallingException("cannot load " + name, e);
		}
	}

	private static void checkDepth(int depth) throws MarshallingException {
		// Depth 0 is the outermost value, so depths 0 through 256 pass and 257 fails.
		if (depth > MAX_DEPTH)
			throw new MarshallingException("values nested deeper than " + MAX_DEPTH + " (a cyclic item?)");
	}
}
