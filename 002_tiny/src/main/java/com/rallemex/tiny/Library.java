/*
 * Wraps one library element from the configuration and reads its attributes and nested native
 * library names on demand.
 */
package com.rallemex.tiny;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Library {
	private Element element;
	private String[] natives;

	public Library(Element element) {
		this.element = element;
	}

	public String getName() {
		// Launcher uses this as the resource key and as the file path under the temporary
		// directory.
		return this.element.getAttribute("res");
	}

	public String getAttribute(String qName) {
		// DOM returns an empty string for an absent attribute, so hasAttribute is checked to give
		// null instead.
		return this.element.hasAttribute(qName) ? this.element.getAttribute(qName) : null;
	}

	public String[] getNativeLibraries() {
		// Built once and cached. An element with no child nodes gives null rather than an empty
		// array.
		if (this.natives == null && this.element.hasChildNodes()) {
			List lib = new ArrayList();
			NodeList list = this.element.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node item = list.item(i);
				if (Node.ELEMENT_NODE == item.getNodeType()) {
					if ("library".equals(item.getNodeName())) {
						Element element = (Element) item;
						if (element.hasAttribute("name"))
							lib.add(element.getAttribute("name"));
					}
				}
			}
			this.natives = new String[lib.size()];
			lib.toArray(this.natives);
		}
		return this.natives;
	}

	public boolean isRequired(Configuration config) {
		boolean value = false;
		// After property replacement, only the text true in any case gives true.
		String text = Configuration.replaceProperties(getAttribute("required"), config);
		if (text != null)
			value = Boolean.valueOf(text).booleanValue();
		return value;
	}

}
