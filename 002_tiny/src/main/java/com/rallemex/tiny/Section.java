/*
 * Models one section element of the configuration as a node in a tree of selectable sections.
 * getSections builds child arrays only from direct section elements that the configuration's match
 * accepts, so filtered-out sections never appear. Children, dependencies, resources and
 * description are each built on first request and cached. Configuration.getInstance must already
 * return a configuration before children or resources are read.
 */
package com.rallemex.tiny;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Section {
	/**
	 * Shared empty array, returned so callers get an array rather than null.
	 */
	static final Section[] EMPTY = new Section[0];
	private Element element;
	private boolean required;
	private boolean selected;
	private String description;
	private String[] depends;
	private Section[] sections;
	private String[] resources;

	static Section[] getSections(Element element) {
		Section[] sections = EMPTY;
		if (element != null) {
			List items = new ArrayList();
			NodeList nodeList = element.getChildNodes();
			Configuration config = Configuration.getInstance();
			for (int i = 0; i < nodeList.getLength(); i++) {
				// Nodes for which toElement gives null are skipped, as are sections that
				// config.match rejects.
				Element section_element = Configuration.toElement(nodeList.item(i), "section");
				if (section_element != null && config.match(section_element))
					items.add(new Section(section_element));
			}
			if (items.size() > 0) {
				sections = new Section[items.size()];
				items.toArray(sections);
			}
		}
		return sections;
	}

	public Section(Element element) {
		this.element = element;
		// Both flags default to false; Boolean.valueOf gives true only for the text true, ignoring
		// case.
		if (element.hasAttribute("required"))
			this.required = Boolean.valueOf(element.getAttribute("required")).booleanValue();
		if (element.hasAttribute("selected"))
			this.selected = Boolean.valueOf(element.getAttribute("selected")).booleanValue();
	}

	public String getId() {
		return this.element.hasAttribute("id") ? this.element.getAttribute("id") : null;
	}

	public String getLabel() {
		return this.element.hasAttribute("label") ? this.element.getAttribute("label") : null;
	}

	public String getTitle() {
		// Falls back to the label, which may itself be null.
		return this.element.hasAttribute("title") ? this.element.getAttribute("title") : getLabel();
	}

	public String getDescription() {
		if (this.description == null) {
			StringBuffer text = new StringBuffer();
			// Only direct text and CDATA children are joined, so text inside nested elements is
			// dropped. A missing description element caches an empty string, so the text is not
			// rebuilt later.
			Element desc = Configuration.getElement(this.element, "description");
			if (desc != null) {
				NodeList nodeList = desc.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					switch (node.getNodeType()) {
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
						text.append(node.getNodeValue());
						break;
					}
				}
			}
			this.description = text.toString();
		}
		return this.description;
	}

	public boolean isRequired() {
		return this.required;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Section[] getChildren() {
		if (this.sections == null) {
			this.sections = getSections(this.element);
		}
		return this.sections;
	}

	public String getAttribute(String qName) {
		return this.element.hasAttribute(qName) ? this.element.getAttribute(qName) : null;
	}

	public String[] getDependencies() {
		if (this.depends == null) {
			if (this.element.hasAttribute("depends")) {
				List items = new ArrayList(4);
				// Tokens are trimmed and blanks dropped, so a depends value of a, b,,c gives {a,
				// b, c}.
				StringTokenizer st = new StringTokenizer(this.element.getAttribute("depends"), ",");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token != null) {
						token = token.trim();
						if (token.length() > 0)
							items.add(token);
					}
				}
				if (items.size() > 0) {
					this.depends = new String[items.size()];
					items.toArray(this.depends);
				}
			}
			// A missing or blank attribute caches the shared empty array rather than null.
			if (this.depends == null)
				this.depends = Configuration.EMPTY_STRINGS;
		}
		return this.depends;
	}

	public String[] getResources() {
		if (this.resources == null) {
			List items = new ArrayList(4);
			NodeList nodeList = this.element.getChildNodes();
			Configuration config = Configuration.getInstance();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node item = nodeList.item(i);
				if (Node.ELEMENT_NODE == item.getNodeType()) {
					if ("file".equals(item.getNodeName())) {
						Element element = (Element) item;
						// A file element counts only when it has a res attribute and the
						// configuration matches it; document order is kept.
						if (element.hasAttribute("res") && config.match(element))
							items.add(element.getAttribute("res"));
					}
				}
			}
			if (items.size() > 0) {
				this.resources = new String[items.size()];
				items.toArray(this.resources);
			} else {
				this.resources = Configuration.EMPTY_STRINGS;
			}
		}
		return this.resources;
	}

}
