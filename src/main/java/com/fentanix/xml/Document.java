/*
 * Wraps a W3C DOM document for the Element and SAXBuilder classes of this package. The public
 * constructor builds an empty document holding just its root element, with a doctype when a system
 * id is given and an xmlns declaration when a namespace is given; SAXBuilder instead creates an
 * empty wrapper and fills it through setDocument. Element reaches the wrapped DOM through
 * getDocument and createElement, and getRootElement hands out fresh wrappers that share the live
 * DOM nodes.
 */
package com.fentanix.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * This class will delegate to a real W3C Document object.
 */
public class Document {
    private org.w3c.dom.Document document;
    
    /**
     * Leaves the DOM document null; most methods dereference it, so setDocument must run first.
     */
    protected Document(){
        this.document = null;
        
    }
    
    public Document(String namespaceURI, String qualifiedName,
            String publicId, String systemId)
            throws ParserConfigurationException {
        // A null namespace becomes "" so the equals check below can run without a null test.
        if(namespaceURI == null)
            namespaceURI = "";
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        
        org.w3c.dom.Document document = builder.newDocument();
        DOMImplementation imp = document.getImplementation();
        //check if the sytemId has been given
        if (systemId != null){
            // A doctype is built only when a system id is given; the public id may still be null.
            DocumentType doctype = imp.createDocumentType(qualifiedName,
                    publicId,
                    systemId);
            
            this.document = imp.createDocument(namespaceURI,
                    qualifiedName,
                    doctype);
            
        } else {
            this.document = imp.createDocument(namespaceURI,
                    qualifiedName,
                    null); 
        }
        //Create the namespace definition
        if (!namespaceURI.equals("")){
            // A root named "x:book" has prefix "x" and gets xmlns:x set to the URI, while "book"
            // gets a plain xmlns; writing the declaration as an attribute lets Element.toString,
            // which prints attributes only, show it.
            org.w3c.dom.Element root = this.document.getDocumentElement();
            String prefix = root.getPrefix();
            if(prefix != null)
                root.setAttribute("xmlns:" + prefix, namespaceURI);
            else
                root.setAttribute("xmlns",namespaceURI);  
        }
    }
    
    protected void setDocument(org.w3c.dom.Document doc){
        this.document = doc;
    }

    org.w3c.dom.Document getDocument(){
        return this.document;
    }
    
    /**
     * Each call builds a new wrapper, but all of them share the same DOM root node.
     */
    public Element getRootElement(){
        Element e = new Element();
        e.setElement( this.document.getDocumentElement());
        return e;
    }
    
    /**
     * The new root must have been created by this document, or the DOM raises a WRONG_DOCUMENT_ERR
     * DOMException.
     */
    public void setRootElement(Element e){
        org.w3c.dom.Element root = this.document.getDocumentElement();
        if (root != null)
            this.document.replaceChild(e.getElement(), root);
        else
            this.document.appendChild(e.getElement());
    }
    
    /**
     * The new node is not attached; the caller must append it somewhere.
     */
    protected org.w3c.dom.Element createElement(String tagName){
        return this.document.createElement(tagName);
    }
    
    public DocumentType getDocType(){
        return this.document.getDoctype();
    }
    
    public NodeList getNodes(){
        return this.document.getChildNodes();
    }
    
    public String toString(){
        return this.document.toString();
    }
    
    public NamedNodeMap getEntities(){
        DocumentType doctype = this.document.getDoctype();
        // Null when the document has no doctype.
        if (doctype != null)
            return doctype.getEntities();
        else
            return null;
    }
}
