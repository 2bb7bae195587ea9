/*
 * Maps public and system identifiers to local file paths read from a catalogue XML file, and hands
 * the parser a stream on the matching file. The constructor parses the file with SAXBuilder and,
 * for each "dtd" child of the root, stores the child's text under its systemId and under its
 * publicId when they are non-empty. resolveEntity then tries the public id, then the exact system
 * id, and finally any key that is a suffix of the system id.
 */
package com.fentanix.xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// Entity resolver that reads the dtd entries of a catalogue file
public class Catalogue
    implements EntityResolver {
    /**
     * Identifier to path; a repeated identifier keeps the text of the last entry that named it.
     */
    private Hashtable catalogue;

    private Catalogue(){
    }

    public Catalogue( String catalogueFile)
        throws SAXException, IOException, ParserConfigurationException
    {
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build( catalogueFile);
        Element root = doc.getRootElement();
        List children = root.getChildren( "dtd");
        Iterator i = children.iterator();
        catalogue = new Hashtable();
        while( i.hasNext())
        {
          Element child = ( Element)i.next();
          // The "" default makes missing and empty attributes look alike, so both are skipped.
          if(!(child.getAttributeValue("systemId","" ).equals("")))
            catalogue.put(child.getAttributeValue("systemId"), child.getText());
          if(!(child.getAttributeValue("publicId","" ).equals("")))
            catalogue.put(child.getAttributeValue("publicId"), child.getText());
        }
    }


    public InputSource resolveEntity( String publicId, String systemId)
    throws IOException
    {
      InputSource entity = null;
      if( publicId != null && catalogue.containsKey( publicId))
      {
          InputStream input = new FileInputStream( ( String)catalogue.get( publicId));
          entity = new InputSource( input);
          
      }else{
          if(catalogue.containsKey( systemId)){
              InputStream input = new FileInputStream( ( String)catalogue.get( systemId));
              entity = new InputSource( input);
          }else{
              // For a system id ending in "dtd/book.dtd", a key "book.dtd" matches; when several
              // keys match, Hashtable enumeration order decides which one is used.
              Enumeration keys = catalogue.keys();
              String key;
              while(keys.hasMoreElements()){
                  // look for a key matching the end of the system id
                  key = (String)keys.nextElement();
                  if( systemId.endsWith( key)){
                      InputStream input = new FileInputStream( ( String)catalogue.get( key));
                      entity = new InputSource( input);
                      break;
                  }else{
                      entity = null;
                  }
              }
          }
      }
      // Null tells the SAX parser to resolve the entity itself.
      return entity;
    }

}
