/*
 * Wraps a JDOM document bound to one file on disk. load parses that file with a non-validating
 * SAXBuilder, with external entities and external DTD loading turned off and an XmlEntityResolver
 * for DTDs. createDocument instead builds an empty document, adding an XLIFF doctype when a
 * property asks for it. storeAs and store hand the document to toStream, which writes it as UTF-8
 * through write. The file field is shared by load, reload, storeAs and store, so a file must be
 * set before reload or store is called.
 */
package com.fentanix.eaglememex.xml;

import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EMXJDOMDocumentImpl implements EMXJDOMDocument {
  /**
   * Resolves an external entity by opening the system id as a URL. If that fails, it takes the
   * last path part of the id and appends it to the ini directory property with no separator added.
   * For example, ini dir "conf/" and id "dtd/xliff.dtd" give "conf/xliff.dtd".
   */
  protected class XmlEntityResolver implements EntityResolver {
    public InputSource resolveEntity(final String publicId, final String systemId)
        throws SAXException, IOException {
      // The stream is opened inside doPrivileged, so it runs with this code's own permissions when
      // a security manager is installed.
      InputStream istream = (InputStream)
      AccessController.doPrivileged(  new PrivilegedAction() {
        public Object run() {
          try {
            return new URL(systemId).openStream();
          } catch (Exception exc) {
            // Check in the ini directory for the DTD !!
            try {
              String iniDir = EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
              File file = new File(systemId);
              String fileName = file.getName();
              String resolveDtd = iniDir + fileName;
              return (new File(resolveDtd)).toURL().openStream();
            } catch (IOException exc2) {
            	System.err.println("Error 0021330 (Converter/Fatal): DTD file does not exist / not found " + systemId);
              return null;
            }
          }
        }
      });
      // Remembers the ids of the last entity resolved. Returning null tells the SAX parser to fall
      // back to its default resolution.
      if (istream != null) {
        InputSource isource = new InputSource(istream);
        isource.setPublicId(publicId);
        isource.setSystemId(systemId);
        dtdPublicId = publicId;
        dtdSystemId = systemId;
        return isource;
      } else {
        return null;
      }
    } // resolveEntity(String,String)
  } // class XmlEntityResolver
  /**
   * doc and root are set together by createDocument and by a successful load. setRoot replaces
   * only the field, not the document's root element.
   */
  protected Document doc = null;
  protected Element root = null;
  private File file = null;
  private boolean valid = false;
  private String dtdPublicId;
  private String dtdSystemId;
  // encoding for physically storing the file on the disk
  protected static final String OUTPUT_ENCODING = "UTF-8";
  private static String xliffDoctype = "<!DOCTYPE xliff PUBLIC \"-//XLIFF//DTD XLIFF//EN\" \"http://www.oasis-open.org/committees/xliff/documents/xliff.dtd\">\n";

  public EMXJDOMDocumentImpl() {
    super();
  } // EMXJDOMDocumentImpl()
  /**
   * @param file
   * @throws EMXException
   */
  public EMXJDOMDocumentImpl(File file) throws EMXException  {
    this.load(file);
  } // EMXJDOMDocumentImpl(File)
  /* (non-Javadoc)
 * @see com.fentanix.eaglememex.xml.EMXJDOMDocument#createDocument(java.lang.String)
 */
public Document createDocument(String qualifiedName)
      throws EMXException
  {
    doc = new Document();

   // Read property from EMXProperties. We don't print unless the flag is set to true
    boolean bXliffDoctype = false;
    // Only the value "true", in any case, adds the doctype. A missing property or any other value
    // leaves the document without one.
    String XliffDoctype = EMXProperties.getInstance().getEMXProperty("eaglememex.xml.XliffDoctype");
    if (XliffDoctype != null){
    	if (XliffDoctype.equalsIgnoreCase("true")) {
    		bXliffDoctype = true;
    	}
    }
    if (bXliffDoctype) {
    	DocType docType = new DocType("xliff", "-//XLIFF//DTD XLIFF//EN", "http://www.oasis-open.org/committees/xliff/documents/xliff.dtd");
    	doc.setDocType(docType);
    }
    // The element named by qualifiedName becomes both the document root and the root field.
    root = new Element(qualifiedName);
    doc.setRootElement(root);
    return doc;
  } // createDocument(String)
  /* (non-Javadoc)
 * @see com.fentanix.eaglememex.xml.EMXJDOMDocument#getDocument()
 */
public Document getDocument() {
    return doc;
  } // getDocument()
  /* (non-Javadoc)
 * @see com.fentanix.eaglememex.xml.EMXJDOMDocument#getFile()
 */
public File getFile() {
    return file;
  } // getFile()
  /**
	 * Returns the root.
	 * @return Element root
	 */
	public Element getRoot() {
		return root;
	} // getRoot()
  /* (non-Javadoc)
 * @see com.fentanix.eaglememex.xml.EMXJDOMDocument#isValid()
 */
public boolean isValid() {
    return valid;
  } // isValid()
  /* (non-Javadoc)
 * @see com.fentanix.eaglememex.xml.EMXJDOMDocument#load(java.io.File)
 */
public void load(File newFile) throws EMXException {
	  // With a null argument the current file is kept. If no file was ever set, getAbsolutePath
	  // below throws a NullPointerException outside the try, not an EMXException.
	  if (newFile != null) {
		  setFile(newFile);
	  }
	  // A null argument reloads the current file
	  String filename = file.getAbsolutePath();
	  // Build the XML doc
	  SAXBuilder builder = new SAXBuilder(false);
	  // External general and parameter entities and external DTD loading are all switched off. The
	  // last of these is a Xerces feature name.
	  builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	  builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	  builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	  builder.setEntityResolver(new XmlEntityResolver());
	  try {
		  // Test the URI /URL with file prefix....
		  if (filename.indexOf("file:") != -1){
			  URI uri = new URI(filename);
			  doc = builder.build(uri.toURL());
			  root = doc.getRootElement();
			  uri = null;
		  }
		  else {
			  File file = new File(filename);
			  URI uri = file.toURI();
			  doc = builder.build(uri.toURL());
			  root = doc.getRootElement();
			  uri = null;
			  file = null;
		  }
	  } catch (JDOMException e) {
		  e.printStackTrace();
		  throw new EMXException("1110", new String[] {"__FILE__", e.getMessage()}, e );
	  } 
	  catch (Exception ex) {
		  ex.printStackTrace();
		  throw new EMXException("1110", new String[] {"__FILE__", ex.getMessage()}, ex );
	  }
  } // load(File)
  /* (non-Javadoc)
 * @see com.fentanix.eaglememex.xml.EMXJDOMDocument#print(java.lang.String)
 */
public void print(String transformer) throws EMXException {
  } // print(String)
  /* (non-Javadoc)
 * @see com.fentanix.eaglememex.xml.EMXJDOMDocument#reload()
 */
public void reload() throws EMXException {
    // Reparses the file from the last load, setFile or storeAs.
    load(null);
  } // reload()
  /* (non-Javadoc)
 * @see com.fentanix.eaglememex.xml.EMXJDOMDocument#setFile(java.io.File)
 */
public void setFile(File newFile) {
    file = newFile;
  } // setFile(File)
  /**
	 * Set the root.
	 * @param root
	 */
	public void setRoot(Element root) {
		this.root = root;
	} // setRoot(Element)
  /* (non-Javadoc)
 * @see com.fentanix.eaglememex.xml.EMXJDOMDocument#store()
 */
public void store() throws EMXException {
    // Writes back to the current file, which must already be set.
    storeAs(null);
  } // store()
  /* (non-Javadoc)
 * @see com.fentanix.eaglememex.xml.EMXJDOMDocument#storeAs(java.io.File)
 */
public void storeAs(File newFile) throws EMXException {
    // A null argument keeps the current file. A non-null one replaces it for later store and
    // reload calls.
    if (newFile != null) {
      setFile(newFile);
    }
    try {
      // FileOutputStream truncates an existing file before the document is written.
      this.toStream(new FileOutputStream(file));
    }
    catch (IOException exc) {
      throw new EMXException(null,exc);
    }
  } // storeAs(File)
  /**
	 * Write to output stream.
	 */
	protected void toStream(OutputStream os)
	throws IOException, EMXException {
		OutputStreamWriter writer = null;
		try {
			// Java guarantees UTF-8 support, so the code "1810" branch is not expected to run.
			writer  = new OutputStreamWriter(os, OUTPUT_ENCODING);
		} catch (UnsupportedEncodingException exc1) {
			throw new EMXException("1810", new String[] {"__ENCODING__", OUTPUT_ENCODING}, exc1);
		}
		if (writer != null) {
			write(writer, OUTPUT_ENCODING);
			// Closing the writer also closes the underlying stream opened by storeAs.
			writer.close();
		}
	} // toStream(OutputStream)
	/**
	 * Write the jdom document to the given writer.
	 */
	protected void write(Writer out, String encoding) throws IOException {
		// A new XMLOutputter with its default format is used on each call, so the whole doc is
		// serialized as-is to the writer.
		XMLOutputter xmlOutputter = new XMLOutputter();
		xmlOutputter.output(doc, out);
	} // write(Writer, String)
} // EMXJDOMDocumentImpl
