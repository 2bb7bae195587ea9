package com.fentanix.eaglememex.util;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.Namespace;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;

/**
 * This class contains some utility functions
 * that make work with DOM document easier
 *
 */
public final class DOMUtil {
	/*
	 * Returns the JDOM element selected by name <I>elemName</I>,
	 * searching it as a child of the parent named <I>parentsName</I>,
	 * which is in the child of <I>parentElem</I> etc.
	 *
	 * @return		the element found or null
	 */
	public static Element getDeepChild(Element parentElem, String[] parentsName, String elemName) {
		// Each step takes the first child with that name. An empty parentsName searches the direct
		// children of parentElem.
		Element parent = parentElem;
		for(int i=0; i<parentsName.length; i++) {
			parent = parent.getChild(parentsName[i]);
			if(parent == null)
				return null;
		}
		if(parent == null)
			return null;
		return parent.getChild(elemName);
	}

	/*
	 * Returns the JDOM element selected by name <I>elemName</I>
	 * and having the attribute name-value <I>attrName</I>-<I>attrValue</I>,
	 * searching it as a child of the parent named <I>parentsName</I>,
	 * which is in the child of <I>parentElem</I> etc.
	 *
	 * @return		the element found or null
	 */
	public static Element getDeepChildWithAttr(Element parentElem, String[] parentsName, String elemName, String attrName, String attrValue) {
		// attrValue must not be null. The first match in document order is returned.
		Element parent = parentElem;
		for(int i=0; i<parentsName.length; i++) {
			parent = parent.getChild(parentsName[i]);
			if(parent == null)
				return null;
		}
		// parent is null: no element found
		if(parent == null)
			return null;
		List list = parent.getChildren(elemName);
		// iterates on the child list of the element elemName
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Element elem = (Element)it.next();
			// takes the value of the attribute <I>attrName</I>
			String value = elem.getAttributeValue(attrName);
			// when the attribute is found and has the same value
			// as <I>attrValue</I> it returns the element
			if (value != null && attrValue.equals(value))
				return elem;
		}
		// otherwise no element found
		return null;
	}

	/*
	 * Returns the list of JDOM elements selected by name <I>elemName</I>,
	 * searching it as children of the parent named <I>parentsName</I>,
	 * which is in the child of <I>parentElem</I> etc.
	 *
	 * @return		the element found or null
	 */
	public static List getDeepChildren(Element parentElem, String[] parentsName, String elemName) {
		// A missing intermediate element gives an empty list rather than null.
		Element parent = parentElem;
		for(int i=0; i<parentsName.length; i++) {
			parent = parent.getChild(parentsName[i]);
			if(parent == null)
				return new Vector();
		}
		if(parent == null)
			return null;
		return parent.getChildren(elemName);
	}

	/*
	 * Returns the JDOM element selected by name <I>elemName</I>
	 * and having the attribute name-value <I>attrName</I>-<I>attrValue</I>,
	 * searching it as a child of the parent <I>parentElem</I>
	 *
	 * @return		the element found or null
	 */
	public static Element getChildWithAttr(Element parentElem, String elemName, String attrName, String attrValue) {
		// attrValue must not be null. The first child in document order with a matching value
		// wins.
		List list = parentElem.getChildren(elemName);
		// iterates on the child list of the element elemName
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Element elem = (Element)it.next();
			// takes the value of the attribute <I>attrName</I>
			String value = elem.getAttributeValue(attrName);
			// when the attribute is found and has the same value
			// as <I>attrValue</I> it returns the element
			if (value != null && attrValue.equals(value))
				return elem;
		}
		// otherwise no element found
		return null;
	}
	/**
	 * The attribute is looked up first in the xml namespace (e.g. xml:lang), then under the
	 * literal name "strnamespace:attrName", then unprefixed. The first value found is the one
	 * compared.
	 */
	public static Element getChildWithAttr(Element parentElem, String elemName, String attrName, String strnamespace, String attrValue) {
		Namespace namespace = Namespace.XML_NAMESPACE;
		List list = parentElem.getChildren(elemName);
		// iterates on the child list of the element elemName
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Element elem = (Element)it.next();
			// takes the value of the attribute <I>attrName</I>
			String value = null;
			if (namespace!= null) {
				value = elem.getAttributeValue(attrName, namespace);
			}
			if (value == null) {
				value = elem.getAttributeValue(strnamespace + ":" + attrName);
			}
			if (value == null) {
				value = elem.getAttributeValue(attrName);
			}
			// when the attribute is found and has the same value
			// as <I>attrValue</I> it returns the element
			if (value != null && attrValue.equals(value))
				return elem;
		}
		// otherwise no element found
		return null;
	}

	/*
	 * Returns the first sub-element or the first text node
	 * selected in the element element <I>elem</I>. In case
	 * no child is found null is returned.
	 *
	 */
	public static Object getFirstChild(Element elem) {
		// Any content node can be returned, including whitespace text and comments.
		List list = elem.getContent();
		if(list.size() > 0)
			return list.get(0);
		return null;
	}

	/*
	 * Returns the last sub-element or the last text node
	 * selected in the element element <I>elem</I>. In case
	 * no child is found null is returned.
	 *
	 */
	public static Object getLastChild(Element elem) {
		List list = elem.getContent();
		if(list.size() > 0)
			return list.get(list.size()-1);
		return null;
	}

	/**
	 * substitute the character &, <, > that appear in the node
	 * with their built-in XML entities &amp;, &lt;, &gt;.
	 */

	public static String cleanString(String input) {
		// The delimiters are returned as tokens, so "a<b & c" becomes "a&lt;b &amp; c". Quotes and
		// apostrophes are left as they are.
		StringTokenizer tok = new StringTokenizer(input,"&<>",true);
		StringBuffer buff = new StringBuffer();

		while(tok.hasMoreElements()) {
			String str = tok.nextToken();
			if(str.equals("&"))
				buff.append("&amp;");
			else if(str.equals("<"))
				buff.append("&lt;");
			else if(str.equals(">"))
				buff.append("&gt;");
			else
				buff.append(str);
		}
		input = buff.toString();
		//----- clean memory ---------------
		tok = null;
		buff = null;
		return input;
	}

	/**
	 * create the string that corresponds to the DOM node el.
	 * The string is stored in the argument.
	 *
	 */

	private static void node2string(Element el, StringBuffer strBuf) {
		String type = el.getName();
		//-------------------------------------------------------
		// prints the name of the tag
		//-------------------------------------------------------
		strBuf.append("<" + type);

		//------------------------------------------
		// prints the attributes of the tag
		//------------------------------------------
		List attList = el.getAttributes();
		int size = attList.size();
		for(int i = 0; i < size; ++i) {
			Attribute a = (Attribute)attList.get(i);
			String namespacePrefix = a.getNamespacePrefix();
			if ( namespacePrefix != null && !namespacePrefix.equals("")) {
				strBuf.append(" " + namespacePrefix + ":" + a.getName() +"=\"" + cleanString(a.getValue()).replace("\"", "&quot;") + "\"");	
			} else {
				strBuf.append(" " + a.getName() +"=\"" + cleanString(a.getValue()).replace("\"", "&quot;") + "\"");
			}	
			//----- clean memory -------
			a = null;
		}
		//----- clean memory ------------
		attList = null;

		//-------------------------------------------------------
		// prints the subtree of the tag
		//-------------------------------------------------------
		List nodes = el.getContent();
		size = nodes.size();

		// An element without content is written self-closed and gets no closing tag later.
		if(size == 0)
			strBuf.append(" />");
		else
			strBuf.append(">");

		for(int i = 0; i < size; ++i) {
			Object n = nodes.get(i);
			//-------------------------------------------------------
			// if the node is a text node, cleans it and add it
			//-------------------------------------------------------
			if(n instanceof org.jdom.Text) {
				strBuf.append(cleanString(((org.jdom.Text)n).getText()));
			}
			else if(n instanceof org.jdom.EntityRef) {
				// apos and quot become literal characters, while amp, gt and lt stay as entities.
				// Any other entity reference is dropped.
				String ent = ((org.jdom.EntityRef)n).getName();
				if(ent.equals("apos"))
					strBuf.append('\'');
				else if(ent.equals("quot"))
					strBuf.append('"');
				else if(ent.equals("amp"))
					strBuf.append("&amp;");
				else if(ent.equals("gt"))
					strBuf.append("&gt;");
				else if(ent.equals("lt"))
					strBuf.append("&lt;");
			}
			//-------------------------------------------------------
			// if the node is a tag node, runs recursively on it
			//-------------------------------------------------------
			else if(n instanceof org.jdom.Element) {
				node2string( (Element)n, strBuf);
			}
			else if(n instanceof org.jdom.Comment) {
				// The closing marker is preceded by an extra space.
				strBuf.append("<!--" + ((org.jdom.Comment)n).getText() + " -->");
			}
			//----- clean memory -------
			n = null;
		}

		// Closes the tag only when it was not already self-closed above.
		if(size != 0)
			strBuf.append("</" + type + ">");

		//----- clean memory -------
		type = null;

	}

	/**
	 * create the string that corresponds to the DOM node el.
	 *
	 */

	public static String node2string(Element elem) {
		StringBuffer strBuf = new StringBuffer();
		node2string(elem, strBuf);
		return strBuf.toString();
	}

	/**
	 * create the string that corresponds to the DOM node el.
	 * Only it prints the opening tag
	 *
	 */

	public static String element2string(Element el) {
		// Only the opening tag is produced. A childless element ends with " />" and is complete by
		// itself; otherwise the caller supplies the content and the end tag.
		String elemStr = "";
		String type = el.getName();
		//-------------------------------------------------------
		// prints the name of the tag
		//-------------------------------------------------------
		elemStr = "<" + type;
		//------------------------------------------
		// prints the attributes of the tag
		//------------------------------------------
		List attList = el.getAttributes();
		int size = attList.size();
		for(int i = 0; i < size; ++i) {
			Attribute a = (Attribute)attList.get(i);

			String namespacePrefix = a.getNamespacePrefix();
			if ( namespacePrefix != null && !namespacePrefix.equals("")) {
				elemStr += " " + namespacePrefix + ":" +  a.getName() +"=\"" + cleanString(a.getValue()).replace("\"", "&quot;") + "\"";
			} else {
				elemStr += " " + a.getName() +"=\"" + cleanString(a.getValue()).replace("\"", "&quot;") + "\"";
			}
			//----- clean memory -------
			a = null;
		}
		//----- clean memory ------------
		attList = null;
		//-------------------------------------------------------
		// checks whether the tag has content
		//-------------------------------------------------------
		List nodes = el.getContent();
		size = nodes.size();

		if(size == 0)
			elemStr += " />";
		else
			elemStr += ">";
		//----- clean memory -------
		type = null;
		return elemStr;
	}

	/**
	 * create the list of all elements that are found searching
	 * in the actual element by element name. If search is unsuccessful
	 * it return an empty list.
	 *
	 */

	private static void getElementsListByName(Element el, String name, List list) {
		// The search is depth-first, but each level stops at its first child with the given name.
		// Earlier siblings are searched inside, while matches and later siblings are not. For
		// children [a(b), b, b] a search for b yields two elements: the b inside a, then the first
		// direct b.
		List nodes = el.getChildren();
		int size = nodes.size();
		for(int i = 0; i < size; ++i) {
			Object n = nodes.get(i);
			String elemName = ((Element)n).getName();
			if(elemName.equals(name)) {
				list.add(n);
				break;
			}
			else {
				getElementsListByName((Element)n, name, list);
			}
			//----- clean memory -------
			n = null;
		}
	}

	/**
	 * create the list of all elements that are found searching
	 * in the actual element by element name. If search is unsuccessful
	 * it return an empty list.
	 *
	 */

	public static List getElementsListByName(Element el, String name) {
		List list = new Vector();
		getElementsListByName(el, name, list);
		return list;
	}

	/**
	 * create the list of all elements that are found searching
	 * in the actual element by element name and by attribute desired.
	 * If search is unsuccessful it return an empty list.
	 *
	 */

	private static void getElementsListByNameAndAttr(Element el, String name, String attr, String attrVal, Namespace namespace, List list) {
		List nodes = el.getChildren();
		int size = nodes.size();
		for(int i = 0; i < size; ++i) {
			Object n = nodes.get(i);
			String elemName = ((Element)n).getName();
			// A child with the right name but the wrong attribute value is neither added nor
			// searched inside. The first full match ends the search at this level.
			if(elemName.equals(name)) {
				String lang = ((Element)n).getAttributeValue(attr, namespace);
				if ( lang != null && lang.equals(attrVal) ) {
					list.add(n);
					return;
				}
			}
			else {
				getElementsListByNameAndAttr((Element)n, name, attr, attrVal, namespace, list);
			}
			//----- clean memory -------
			n = null;
		}
	}

	/**
	 * create the list of all elements that are found searching
	 * in the actual element by element name and by attribute desired.
	 * If search is unsuccessful it return an empty list.
	 *
	 */
	public static List getElementsListByNameAndAttr(Element el, String name, String attr, String attrVal, Namespace namespace) {
		List list = new Vector();
		getElementsListByNameAndAttr(el, name, attr, attrVal, namespace, list);
		return list;
	}

	/**
	 * create a copy of the Object obj. The cloned object is equals
	 * to the pass object but it is not in the same memory position.
	 *
	 */
	public static Object clone(Object obj) {
		// Only the six JDOM content kinds are cloned; any other object gives null.
		Object cloneObj = null;
		if(obj instanceof org.jdom.Element)
			cloneObj = ((org.jdom.Element)obj).clone();
		else if(obj instanceof org.jdom.Text)
			cloneObj = ((org.jdom.Text)obj).clone();
		else if(obj instanceof org.jdom.EntityRef)
			cloneObj = ((org.jdom.EntityRef)obj).clone();
		else if(obj instanceof org.jdom.CDATA)
			cloneObj = ((org.jdom.CDATA)obj).clone();
		else if(obj instanceof org.jdom.Comment)
			cloneObj = ((org.jdom.Comment)obj).clone();
		else if(obj instanceof org.jdom.ProcessingInstruction)
			cloneObj = ((org.jdom.ProcessingInstruction)obj).clone();
		return cloneObj;
	}

	/**
	 * add the object obj to the actual element elem, at the last position
	 * among all the other children.
	 *
	 */
	public static void addContent(Element elem, Object obj) {
		// The casts select JDOM's per-type addContent overloads. Objects of any other type are
		// ignored.
		if(obj instanceof org.jdom.Element)
			elem.addContent((org.jdom.Element)obj);
		else if(obj instanceof org.jdom.Text)
			elem.addContent((org.jdom.Text)obj);
		else if(obj instanceof org.jdom.EntityRef)
			elem.addContent((org.jdom.EntityRef)obj);
		else if(obj instanceof org.jdom.CDATA)
			elem.addContent((org.jdom.CDATA)obj);
		else if(obj instanceof org.jdom.Comment)
			elem.addContent((org.jdom.Comment)obj);
		else if(obj instanceof org.jdom.ProcessingInstruction)
			elem.addContent((org.jdom.ProcessingInstruction)obj);
	}

	/**
	 * remove the object obj from the actual element elem.
	 *
	 */
	public static void removeContent(Element elem, Object obj) {
		// Objects of any other type are ignored and nothing is removed.
		if(obj instanceof org.jdom.Element)
			elem.removeContent((org.jdom.Element)obj);
		else if(obj instanceof org.jdom.Text)
			elem.removeContent((org.jdom.Text)obj);
		else if(obj instanceof org.jdom.EntityRef)
			elem.removeContent((org.jdom.EntityRef)obj);
		else if(obj instanceof org.jdom.CDATA)
			elem.removeContent((org.jdom.CDATA)obj);
		else if(obj instanceof org.jdom.Comment)
			elem.removeContent((org.jdom.Comment)obj);
		else if(obj instanceof org.jdom.ProcessingInstruction)
			elem.removeContent((org.jdom.ProcessingInstruction)obj);
	}

}
