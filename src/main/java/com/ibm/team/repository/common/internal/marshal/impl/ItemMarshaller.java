package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshals a single item: the document is one {@code <value type="item">} element.
 */
public class ItemMarshaller implements Marshaller {

	/**
	 * Reads an item; its classes are loaded with the thread's context class
	 * loader, else this class's loader.
	 *
	 * @return the {@link IItem}
	 */
	public Object demarshalInputStreamToObject(InputStream in) throws MarshallingException {
		Element root = XmlCodec.parse(in);
		if (root == null || !"item".equals(root.getAttribute("type")))
			throw new MarshallingException("the document holds no item");
		return XmlCodec.decode(root, XmlCodec.loader(null), 0);
	}

	/**
	 * Writes the item as a document.
	 */
	public void marshalObjectToOutputStream(IItem item, OutputStream out) throws MarshallingException {
		if (item == null)
			throw new MarshallingException("no item to marshal");
		Document document = XmlCodec.newDocument();
		document.appendChild(XmlCodec.encode(document, item, 0));
		XmlCodec.write(document, out);
	}
}
