/*
 * Wraps a DOM element with JDOM-style helpers for attributes, children and text, deep copying,
 * subtree comparison and writing markup. Wrappers are thin views: the Element objects built for
 * children, or by getRootElement, share the same DOM nodes, so a change made through any of them
 * changes the tree. Text passed to addContent or setText has &amp;, &lt; and &gt; turned back into
 * characters first, and toString escapes those characters again when it writes markup. Most
 * methods dereference the wrapped node, so a wrapper left empty by a constructor is usable only
 * after setElement.
 */
package com.fentanix.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class Element {

    /**
     * Null after the no-argument constructor, after the Node constructor gets a non-element node,
     * and after the tagname constructor gets a null document.
     */
    private org.w3c.dom.Element element;

    public Element(){
        this.element = null;
    }

    public Element(Node node){
        if (node.getNodeType() == Node.ELEMENT_NODE)
            this.element = (org.w3c.dom.Element)node;

    }

    public Element(String tagname, Document doc){
        if (doc != null){
            this.element = doc.createElement(tagname);
        }
    }

    /**
     * Null arguments and empty wrappers are ignored; a node that already has a parent is moved
     * here, since DOM appendChild detaches it first.
     */
    public void addContent(Element e){
        if (e != null) {
            org.w3c.dom.Element el = e.getElement();
            if (el != null) this.element.appendChild(el);
        }
    }

    public void addContent(String content){
        // So "a &lt;b&gt;" is stored as the text "a <b>", which toString escapes back on output.
        content = removeEntities(content);

        this.element.appendChild(
            this.element.getOwnerDocument().createTextNode(
                content));
    }

    // make a deep copy of the source element's subtree
    public void clone(Element src, Document doc){
        // This element must already hold a node owned by doc, since copied children are created
        // through doc; same-named attributes are overwritten and copied children go after any
        // existing content. Only element and text children are copied; comments, processing
        // instructions and other node types are dropped.
        List atts = src.getAttributes();
        for(int i=0; i<atts.size(); i++){
            Attribute a = (Attribute)atts.get(i);
            this.setAttribute(a.getName(), a.getValue());
        }
        List content = src.getContent();
        for(int i=0; i<content.size(); i++){
            Node n = (Node)content.get(i);
            switch(n.getNodeType()){
                case Node.ELEMENT_NODE :
                    Element e = new Element(n.getNodeName(),doc);
                    // Resolves to the private Node overload, which recurses over raw DOM nodes
                    // without wrapping the source.
                    e.clone(n,doc);
                    this.addContent(e);
                    break;

                case Node.TEXT_NODE :
                    this.addContent(n.getNodeValue());
                    break;
            }
        }
    }

    // make a deep copy of the source node's subtree
    private void clone(Node src, Document doc){
        // Same steps as the public overload, reading attributes and children straight from the DOM
        // node.
        NamedNodeMap atts = src.getAttributes();
        for(int i=0; i<atts.getLength(); i++){
            Attribute a = new Attribute((Attr)atts.item(i));
            this.setAttribute(a.getName(), a.getValue());
        }
        NodeList content = src.getChildNodes();
        for(int i=0; i<content.getLength(); i++){
            Node n = content.item(i);
            switch(n.getNodeType()){
                case Node.ELEMENT_NODE :
                    Element e = new Element(n.getNodeName(),doc);
                    e.clone(n,doc);
                    this.addContent(e);
                    break;

                case Node.TEXT_NODE :
                    this.addContent(n.getNodeValue());
                    break;
            }
        }
    }

    // compare this element with another one to see if all their content
    // is equal
    public boolean equals(Element other){
        if((other == null) && (this.element != null))
            return false;

        if((other != null) && (this.element == null))
            return false;

        // Tag names, including any prefix, must match exactly.
        if (!other.getName().equals(this.element.getTagName()))
            return false;

        List atts = other.getAttributes();

        int length = atts.size();
        // With equal counts and unique attribute names, finding each of other's attributes here
        // with the same value shows both sets are equal.
        if (length != this.element.getAttributes().getLength())
            return false;
        for(int i=0; i<length; i++){
            Attribute a = (Attribute)atts.get(i);
            if (!a.getValue().equals(this.getAttributeValue(a.getName()))){
                atts = null;
                return false;
            }
        }
        atts = null;

        // Children are compared by position, so order matters and whitespace text nodes count;
        // children that are neither text nor elements are compared by node type only.
        List s_content = other.getContent();

        List e_content = this.getContent();

        if(s_content.size() != e_content.size()){
            s_content = null;
            e_content = null;
            return false;
        }
        
        length = s_content.size();
        for(int i=0; i<length; i++){
            Node n1 = (Node)s_content.get(i);
            Node n2 = (Node)e_content.get(i);

            if(n1.getNodeType() != n2.getNodeType()){
                n1 = null;
                n2 = null;
                s_content = null;
                e_content = null;
                return false;
            }

            if (n1.getNodeType() == Node.TEXT_NODE){
                if (!n1.getNodeValue().equals(n2.getNodeValue())){
                    n1 = null;
                    n2 = null;
                    s_content = null;
                    e_content = null;
                    return false;
                }
            }
            if (n1.getNodeType() == Node.ELEMENT_NODE){

                Element e1 = new Element();
                e1.setElement((org.w3c.dom.Element)n1);

                Element e2 = new Element();
                e2.setElement((org.w3c.dom.Element)n2);

                // Recurses into child elements through fresh wrappers.
                if (!e1.equals(e2)){
                    n1 = null;
                    n2 = null;
                    e1 = null;
                    e2 = null;
                    s_content = null;
                    e_content = null;
                    return false;
                }
            } // end element node
        } // end loop through children

        s_content = null;
        e_content = null;
        return true;
    }

    /**
     * Unlike the namespace overload, returns null when the attribute is absent.
     */
    public Attribute getAttribute(String attributeName){
        Attr a = this.element.getAttributeNode(attributeName);
        if (a != null)
            return new Attribute(a);
        else
            return null;
    }

    /**
     * Looks up by a qualified name built from the namespace's name, not by URI: name "id" with a
     * Namespace named "x" reads "x:id". An absent attribute gives a wrapper whose getters return
     * null.
     */
    public Attribute getAttribute(String name, Namespace namespace){
        String prefix = namespace.getName();
        if (prefix == null){
            Attr a = this.element.getAttributeNode(name);
            return new Attribute(a);
        } else {
            Attr a = this.element.getAttributeNode(prefix + ":" + name);
            return new Attribute(a);
        }
    }

    public List getAttributes(){
        // The order follows the DOM NamedNodeMap, which need not match document order.
        NamedNodeMap map = this.element.getAttributes();
        int length = map.getLength();
        List list = new ArrayList(length);
        for(int i=0; i<length; i++){
            Attribute a = new Attribute((Attr)map.item(i));
            list.add(a);
        }

        return list;
    }

    public String getAttributeValue(String name){
        // DOM returns "" for an absent attribute, so absent and empty look alike here.
        return this.element.getAttribute(name);

    }

    public String getAttributeValue(String name, Namespace namespace){
        // Matches by namespace URI and local name, unlike getAttribute(name, namespace), which
        // matches by prefix.
        return this.element.getAttributeNS(namespace.getURI(), name);
    }

    public String getAttributeValue(String name, Namespace ns, String defaultValue){
        String result = this.getAttributeValue(name, ns);
        // Absent and empty attributes both yield defaultValue.
        if (result != null)
            if (result.equals(""))
                return defaultValue;
            else
                return result;
        else
            return defaultValue;
    }

    public String getAttributeValue(String name, String defaultValue){
        String result = this.element.getAttribute(name);
        if((result != null) && (!result.equals("")))
            return result;
        else
            return defaultValue;
    }

    /**
     * Returns only the first direct child with that exact name, or null; deeper descendants are
     * not searched.
     */
    public Element getChild(String tagName){
        Element result = null;
        NodeList list = this.element.getChildNodes();
        for(int i=0; i<list.getLength(); i++){
            Node n = list.item(i);
            if ((n.getNodeType() == Node.ELEMENT_NODE) &&
                (n.getNodeName().equals(tagName)))
            {
                result = new Element(n);
                break;
            } else
            n = null;
        }
        list = null;
        return result;
    }

    public List getChildren(){
        // Only element children are wrapped; text, comments and other nodes are skipped.
        NodeList children = this.element.getChildNodes();
        int length = children.getLength();
        List list = new ArrayList(length);
        for(int i=0; i<length; i++){
            Node n = children.item(i);
            if ( n.getNodeType() == Node.ELEMENT_NODE){
                Element e = new Element();
                e.setElement((org.w3c.dom.Element)n);
                list.add(e);
            }
        }
        return list;
    }

    public List getChildren(String tagname){
        NodeList children = this.element.getChildNodes();
        int length = children.getLength();
        List list = new ArrayList(length);
        for(int i=0; i<length; i++){
            Node n = children.item(i);
            if ( n.getNodeType() == Node.ELEMENT_NODE){
                Element e = new Element();
                e.setElement((org.w3c.dom.Element)n);
                if (e.getName().equals(tagname)){
                    list.add(e);
                }
            }
        }
        return list;
    }

    public List getContent(){
        // Returns the raw DOM nodes of every child type, not wrappers, so callers such as clone
        // and equals cast to Node.
        NodeList children = this.element.getChildNodes();
        int length = children.getLength();
        List list = new ArrayList(length);
        for(int i=0; i<length; i++){
            list.add(children.item(i));
        }
        return list;
    }

    public org.w3c.dom.Element getElement(){
        return this.element;
    }

    public String getName(){
        return this.element.getTagName();
    }

    public short getNodeType(){
        return this.element.getNodeType();
    }

// Searchs and appends recursively all the text nodes that are
// children of the Element
    public String getText(){
        // For <a>x<b>y</b>z</a> this gives "xyz"; CDATA sections and other non-text nodes add
        // nothing.
        String result = "";
        NodeList list = this.element.getChildNodes();
        int length = list.getLength();
        for (int i=0; i<length; i++){
            Node n = list.item(i);
            switch(n.getNodeType()){
                case Node.ELEMENT_NODE :
                    Element e = new Element();
                    e.setElement((org.w3c.dom.Element)n);
                    result += e.getText();
                    break;

                case Node.TEXT_NODE :
                    result += n.getNodeValue();
                    break;
            }
        }

        return result;
    }
    
  
    public String getTextNormalize(){
        String result = "";
        NodeList list = this.element.getChildNodes();
        int length = list.getLength();
        for (int i=0; i<length; i++){
            Node n = list.item(i);
            switch(n.getNodeType()){
                case Node.ELEMENT_NODE :
                    Element e = new Element();
                    e.setElement((org.w3c.dom.Element)n);
                    // Nested elements contribute their unnormalized text; the whole string is
                    // normalized once below.
                    result += e.getText();
                    break;

                case Node.TEXT_NODE :
                    result += n.getNodeValue();
                    break;
            }
        }
        
        // collapse each run of space characters into a single blank
        String rs = "";
        length = result.length();
        for( int i=0 ; i<length ; i++ ){
            // isSpaceChar matches Unicode space separators but not tab or newline, so "a   b"
            // becomes "a b" while newlines stay; the final trim still strips leading and trailing
            // tabs and newlines.
            if( Character.isSpaceChar( result.charAt(i) ) ){
                rs += " ";
                // Skips the rest of the run; the i<length-1 bound keeps charAt(i+1) in range.
                while( (i<length-1) && Character.isSpaceChar(result.charAt(i+1)) ){
                    i++;
                }
            }
            else{
                rs += result.charAt(i);
            }
        }

        return rs.trim();
    }
    

    public void removeAttribute(String name){
        element.removeAttribute(name);
    }

    /**
     * Removes every direct child with that name, not only the first; deeper descendants are
     * untouched.
     */
    public void removeChild(String tagName) {
        NodeList list = this.element.getChildNodes();
        // the list is live: step back after a removal so the next child is not skipped
        for(int i=0; i<list.getLength(); i++){
            Node n = list.item(i);
            if ((n.getNodeType() == Node.ELEMENT_NODE) &&
                (n.getNodeName().equals(tagName)))
            {
                this.element.removeChild(n);
                i--;
            }
        }
        list = null;
    }

    public void removeChild(Element child) {
        this.element.removeChild(child.getElement());
    }

    // removes every child element named tagName
    public void removeAllChildren(String tagName) {
        removeChild(tagName);
    }

    public void insertBefore(Element newChild, Element refChild) {
        // refChild must be a child of this element; a wrapper with no node passes null, which DOM
        // treats as an append.
        this.element.insertBefore(newChild.getElement(), refChild.getElement());
    }

    /**
     * Decodes &amp; before &lt; and &gt;, so "&amp;lt;" ends up as "<"; other entities such as
     * &quot; are left as they are.
     */
    private String removeEntities(String text) {

        int index = text.indexOf("&amp;");
        while( index != -1){
            text = text.substring(0,index) + "&" + text.substring(index+5);
            index = text.indexOf("&amp;");
        }
        index = text.indexOf("&lt;");
        while( index != -1){
            text = text.substring(0,index) + "<" + text.substring(index+4);
            index = text.indexOf("&lt;");
        }
        index = text.indexOf("&gt;");
        while( index != -1){
            text = text.substring(0,index) + ">" + text.substring(index+4);
            index = text.indexOf("&gt;");
        }

        return text;
    }

    public void setAttribute(String name, String value){
        // Replaces any existing value of the same name.
        this.element.setAttribute(name, value);
    }

    public void setAttribute(String name, String value, Namespace namespace){
        // The name is passed as the qualified name, so a prefixed form like "x:id" sets the prefix
        // as well.
        this.element.setAttributeNS(namespace.getURI(),name,value);
    }

    /**
     * Removes all current children, then appends each item that is a DOM Node or an Element
     * wrapper; anything else is skipped, and appended nodes are detached from any previous parent.
     */
    public void setContent(List content) {

        Node first = this.element.getFirstChild();
        while(first != null){
            this.element.removeChild(first);
            first = this.element.getFirstChild();
        }

        // append new content
        for(int i=0; i<content.size(); i++){
            Object o = content.get(i);
            if ( o instanceof Node)
                this.element.appendChild((Node)o);
            if ( o instanceof Element){                
                Element e = (Element)o;
                this.element.appendChild(e.getElement());
            }
        }
    }

    protected void setElement(org.w3c.dom.Element e){
        this.element = e;
    }

    /**
     * Leaves exactly one text node, decoded as in addContent; an empty string gives an empty text
     * node.
     */
    public void setText(String content) {

        Node first = this.element.getFirstChild();
        while(first != null){
            this.element.removeChild(first);
            first = this.element.getFirstChild();
        }
        
        content = removeEntities(content);
        
        Text text = this.element.getOwnerDocument().createTextNode(content);
        this.element.appendChild(text);
        
    }

    public String toString() {
        return traverse( this.element);
    }
    
    private String traverse(org.w3c.dom.Element el) {
                
        // Childless elements are written as "<a/>"; attribute values and text are escaped, so an
        // element a with attribute b="1" and text "x&y" becomes "<a b="1">x&amp;y</a>".
        String result = "";
        String type;
        type = el.getNodeName();
        
        result = "<"+type;
        
        NamedNodeMap map = el.getAttributes();
        int attrs = map.getLength();
   
        for(int i=0; i<attrs; i++){
            Node n = map.item(i);
            result += " " + n.getNodeName() + "=\"" + escape(n.getNodeValue()) + "\"";
            n = null;
        }
        map = null;
            
        if(el.hasChildNodes()){
            result += ">";
            
            NodeList list = el.getChildNodes();
            int size = list.getLength();
            for( int i = 0; i<size; i++ ){
                Node n = list.item(i);
                switch (n.getNodeType()) {
                    case Node.ELEMENT_NODE :
                        result += traverse( (org.w3c.dom.Element)n );
                        break;
                    case Node.TEXT_NODE :
                        result += escape(n.getNodeValue());
                        break;
                    case Node.PROCESSING_INSTRUCTION_NODE :
                        ProcessingInstruction pi = (ProcessingInstruction)n;
                        // Processing instructions and comments are written with their data
                        // unescaped; other node types, such as CDATA sections, fall back to the
                        // DOM node's own toString.
                        result += "<?"+ pi.getNodeName()+ " "+ pi.getData() +"?>";
                        break;
                    case Node.COMMENT_NODE :
                        Comment c = (Comment)n;
                        result += "<!-- " + c.getData() + " -->";
                        break;
                    default:
                        result += n.toString();
                        break;
                }
                n = null;
            }
            result += "</"+type+">";
        }else
            result += "/>";

        return result;
    }

    private String escape(String text) {
        // The double quote is escaped because traverse wraps attribute values in double quotes;
        // the apostrophe is left alone.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


}
