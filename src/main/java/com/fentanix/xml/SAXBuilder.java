package com.fentanix.xml;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This an adapter for the Apache SAXBuilder JDOM class.
 */
public class SAXBuilder {

    /**
     * The factory is read each time build creates a new DocumentBuilder.
     */
    private DocumentBuilderFactory factory;
    private DocumentBuilder builder = null;
    private EntityResolver resolver = null;
    private ErrorHandler errorHandler = null;

    private boolean validating;
    private Exception exception = null;

    public SAXBuilder(){
        factory = DocumentBuilderFactory.newInstance();
        // Ignoring element-content whitespace only takes effect when validating against a DTD,
        // since only the content model marks whitespace as ignorable.
        factory.setNamespaceAware(true);
        factory.setIgnoringElementContentWhitespace(true);
        validating = false;
    }

    public SAXBuilder(boolean _validating){
        
        validating = _validating;        
        factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setIgnoringElementContentWhitespace(true);
        factory.setValidating(validating);
    }

    // the second argument is not used: both callers pass false
    public SAXBuilder(boolean _validating, boolean unused){
        this(_validating);
    }

    /**
     * filename is used as a system id, so it must be a path or URI the parser can open. A new
     * DocumentBuilder is made for each build so the current resolver and validation setting apply.
     */
    public Document build(String filename)
        throws SAXException, IOException, ParserConfigurationException
    {
        builder = factory.newDocumentBuilder();
        InputSource source = new InputSource(filename);
        org.w3c.dom.Document doc = null;
        // Reset so that getException reports only this build.
        exception = null;
        if (resolver != null){
            builder.setEntityResolver(resolver);
        }

        if (validating){
            // A caller's handler replaces the recording one, and getException then stays null.
            if (errorHandler != null){
                builder.setErrorHandler(errorHandler);
            } else{
                // validation errors are recorded for getException(), not thrown
                builder.setErrorHandler(new DefaultHandler(){
                    public void error(SAXParseException e){
                        if (exception == null)
                            exception = e;
                    }
                    public void fatalError(SAXParseException e) throws SAXException{
                        if (exception == null)
                            exception = e;
                        // Rethrown so that parsing stops at a fatal error.
                        throw e;
                    }
                });
            }
        }

        doc = builder.parse(source);
        
        Document document = new Document();
        document.setDocument(doc);
        return document;
    }
    
    /**
     * The first error met by the last validating build, or null.
     */
    public Exception getException(){
        return exception;
    }

    /**
     * Specify the Catalog class
     * @param res: the class to be used as entity resolver.
     */
    public void setEntityResolver(EntityResolver res){
        this.resolver = res;
    }

    /**
     * Add the error handler
     * @param handler: the handler to analyse the errors
     */
    public void setErrorHandler(ErrorHandler handler){
        this.errorHandler = handler;
    }

    /**
     * Set validation to true or false.
     * @param _validating: true if the document will be validated, false if not.
     */
    public void setValidating(boolean _validating){
        // Takes effect on the next build.
        validating = _validating;
        factory.setValidating(validating);
    }

     public Document build(URL url)
        throws SAXException, IOException, ParserConfigurationException {
         // The URL's string form becomes the system id.
         String urlString = url.toString();
         return build(urlString);
     }

}
