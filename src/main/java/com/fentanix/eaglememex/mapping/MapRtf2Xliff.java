package com.fentanix.eaglememex.mapping;

import com.fentanix.eaglememex.doc.InitDocument;
import com.fentanix.eaglememex.doc.InitDocumentImpl;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.StringUtil;
import com.fentanix.eaglememex.util.Tools;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;

public class MapRtf2Xliff {
  private Hashtable mapTagsTbl    = new Hashtable();  // <Tag,TagProperties>
  private Hashtable mapCharsTbl   = new Hashtable();  // <Chars, CharProperties>
  /**
   * Counters shared by the whole instance and never reset. ptID numbers pt mappings while the
   * tables are built; phID numbers every ph element emitted, so "p" ids stay unique for the life
   * of this mapper.
   */
  private int ptID = 0, phID = 0;

  /**
   * Marker char written before each non-apostrophe entity value in mapChars2Entity.
   */
  private static final int E0_BACKSLASH = 57436;

  /**
   * Read init file RTF and create a hashtable to keep the information of the corresponding xliff mapping.
   * Default file: taked from environment
   * @param initFile init file (overwrite local value)
   * @param bXliff if this parameter is true then the hashtable from RTF to XLIFF will be created otherwise XLIFF to RTF
   * @throws EMXException Exception class containing exceptions from resource bundle
  */   
  public MapRtf2Xliff(String initFile, boolean bXliff) throws EMXException{    
      InitDocument initDoc;
      // The init file is resolved through the eaglememex.ini.dir environment setting; if it is not
      // found, error 1310 reports the requested name.
      File fInitFile = Tools.getFileEnv (initFile, "eaglememex.ini.dir");
      if (fInitFile == null) throw new EMXException("1310", new String[]{"__FILE__", initFile});
      initDoc = new InitDocumentImpl(fInitFile, "converter", "rtf");
               
      // Only one direction's tables are built per instance, so a mapper built for one direction
      // cannot look up the other.
      if (bXliff){
          createRtf2XliffTbl(initDoc);
      }
      else{
          createXliff2RtfTbl(initDoc);
      }
  }

  /**
   * Non-static inner class, because the pt constructor advances the outer ptID counter.
   */
  class TagProperties {
    protected boolean caseSensitive, hardBreak;
    protected String boundaryLevel = "0", ctype;
    protected boolean moveable;
    protected String tag;
    protected int primaryID, subID, level, maxLevel;
    
    protected TagProperties(String ctype, boolean caseSens, boolean hardBreak, boolean moveable, String tag, String boundary) {      
      this.caseSensitive = caseSens;
      this.ctype = ctype;
      this.hardBreak = hardBreak;
      this.moveable  = moveable;
      this.tag   = tag;
      
      // A null or empty boundary keeps the default level "0".
      if (boundary != null && !boundary.equals("")){	
    		  boundaryLevel = boundary;
      }      
    }

    protected TagProperties(String ctype, boolean caseSens, boolean hardBreak, boolean moveable, String tag, boolean isPt) {      
      this.caseSensitive = caseSens;
      this.ctype = ctype;
      this.hardBreak = hardBreak;
      this.moveable  = moveable;
      this.tag   = tag;
      
      if (isPt) {
        // pt mappings get primaryID 1, 2, 3... in the order they are built; other tags keep 0.
        primaryID = ++ptID;
      }
      subID  = 0;
      level = 0;
      maxLevel = 0;
    }
  }

  class CharProperties {
    protected String value;
    protected CharProperties(String value) {
      this.value = value;
    }
  }

  /**
   * Create hashtable to map the Tags and Characters from RTF to XLIFF
   * @param initDoc reference to the init document
  */      
  private void createRtf2XliffTbl(InitDocument initDoc) {
    List tag_mapList  = initDoc.getTagsMapList();
    List tagList      = initDoc.getGenericList();
    int countTagMap   = tag_mapList.size();
    int countTag      = tagList.size();    

    // Each tag-map entry takes its flags from the first generic entry with the same ctype. Entries
    // with no matching ctype are skipped, and a repeated source-tag overwrites the earlier one.
    for (int i=0; i<countTagMap; i++) {
      Element tagMapElem = (Element)tag_mapList.get(i);
      String sourceTag = tagMapElem.getAttributeValue("source-tag");
      String caseSens  = tagMapElem.getAttributeValue("case-sensitive");
      String ctype = tagMapElem.getAttributeValue("ctype");
      String boundary  = tagMapElem.getAttributeValue("hard-boundary");
      
      for(int z=0;z<countTag;z++){
          Element tagElem = (Element)tagList.get(z);
          String genCtype = tagElem.getAttributeValue("ctype");
          tagElem.getAttributeValue("direction");
          
          // Every generic entry must carry ctype, hard-break and moveable, and every tag-map entry
          // must carry case-sensitive; a missing attribute makes the equals calls throw.
          if(!genCtype.equals(ctype)) continue;

          String hardBreak = tagElem.getAttributeValue("hard-break");
          String moveable  = tagElem.getAttributeValue("moveable");
          String xliffTag = tagElem.getAttributeValue("xliff-tag");

          TagProperties tagProps;
          // Only the exact string "yes" counts as true.
          boolean bHardBreak = hardBreak.equals("yes");
          boolean bMoveable  = moveable.equals("yes");
          boolean bCaseSens  = caseSens.equals("yes");        
          
          if (xliffTag.equals("pt")) {
        	  tagProps = new TagProperties(ctype, bCaseSens, bHardBreak, bMoveable, xliffTag, true);      
          } else {
        	  tagProps = new TagProperties(ctype, bCaseSens, bHardBreak, bMoveable, xliffTag, boundary);
          }      
          
          mapTagsTbl.put(sourceTag,tagProps);
          break;
      }
    }            

    //Set map CharactersModel
    List characters_mapList  = initDoc.getCharsMapList();
    int countCharactersMap   = characters_mapList.size();    

    for(int z=0;z<countCharactersMap;z++){
        Element charsElem = (Element)characters_mapList.get(z);
        charsElem.getAttributeValue("direction");        
        String entity  = charsElem.getAttributeValue("entity");
        String value   = charsElem.getAttributeValue("value");  
        String entValue = "";
        
        // An empty value maps the entity to an empty string rather than leaving it out.
        if (!value.equals("")) {
	        if (value.startsWith("\\u")) {
	            StringTokenizer st = new StringTokenizer(value,"\\u",false);
	            int i=st.countTokens();
	            
	            while(i>0){
	            	String charNum = st.nextToken().trim();
	            	entValue = entValue + new Character((char) Integer.parseInt(charNum,16));
	            	i--;
	            }            
	        } else {
	        	entValue = value;
	        }
		} 
        
        // Keyed by entity name, so mapEntity2Chars returns the decoded characters.
        CharProperties charProps = new CharProperties(entValue);
        mapCharsTbl.put(entity, charProps);  
    }
  }

  /**
   * Create hashtable to map the Tags and Characters from XLIFF to RTF
   * @param initDoc reference to the init document
  */        
  private void createXliff2RtfTbl(InitDocument initDoc) {
      List tagList = initDoc.getGenericList();
      List tag_mapList = initDoc.getTagsMapList();
      int countTag = tagList.size();
      int countTagMap = tag_mapList.size();    

      for(int i=0;i<countTag;i++){
          Element tagElem = (Element)tagList.get(i);
          String genCtype = tagElem.getAttributeValue("ctype");
          tagElem.getAttributeValue("direction");
          
          for(int z=0;z<countTagMap;z++){
              Element tagMapElem = (Element)tag_mapList.get(z);
              String sourceTag = tagMapElem.getAttributeValue("source-tag");
              String caseSens  = tagMapElem.getAttributeValue("case-sensitive");
              String ctype = tagMapElem.getAttributeValue("ctype");
              
              if(!genCtype.equals(ctype)) continue;
              
              String hardBreak = tagElem.getAttributeValue("hard-break");
              String moveable  = tagElem.getAttributeValue("moveable");
              tagElem.getAttributeValue("xliff-tag");
              
              boolean bHardBreak = hardBreak.equals("yes");
              boolean bMoveable  = moveable.equals("yes");
              boolean bCaseSens  = caseSens.equals("yes");        
              
              // Reverse table: keyed by ctype and holding the source tag, with the default
              // boundary. The first tag-map entry with that ctype wins.
              TagProperties tagProps = new TagProperties(genCtype, bCaseSens, bHardBreak, bMoveable, sourceTag, "");
              mapTagsTbl.put(genCtype,tagProps);
              break;
          }
      }

      //Set map CharactersModel
      List characters_mapList  = initDoc.getCharsMapList();
      int countCharactersMap   = characters_mapList.size();    

      for(int z=0;z<countCharactersMap;z++){
          Element charsElem = (Element)characters_mapList.get(z);
          charsElem.getAttributeValue("direction");
          String entity  = charsElem.getAttributeValue("entity");
          String value   = charsElem.getAttributeValue("value");  
          String entValue = "";
          // Reverse char table: the key is the decoded characters and the value holds the entity
          // name. Entries with an empty value are not added.
          CharProperties charProps = new CharProperties(entity);
          
          if (!value.equals("")) {
	          if (value.startsWith("\\u")) {
	              StringTokenizer st = new StringTokenizer(value,"\\u",false);
	              int i=st.countTokens();
	              
	              while(i>0){
	              	String charNum = st.nextToken().trim();
	              	entValue = entValue + new Character((char) Integer.parseInt(charNum,16));
	              	i--;
	              }            
	          } else {
	          	entValue = value;
	          }
	          
	          mapCharsTbl.put(entValue, charProps);
          }
      }
  }

  /**
   * Add an attribute to a element
   * @param elem element in which to add the attribute
   * @param primaryID primaryID of the PT
   * @param subID subID of the PT
   */
  public void addPtIdAttr(Element elem, int primaryID, int subID) {
    // The two ids are joined by "_", so primaryID 3 and subID 2 give "3_2", and 1 and 11 no longer
    // give the same id as 11 and 1.
    String id = Integer.toString(primaryID) + "_" + Integer.toString(subID);
    elem.setAttribute("id", id);
  }
 
  /**
   * Map Source tag to Xliff tag
   * @param doc document, which will belong to this tag
   * @param elemName name of the element
   * @param bOpen true, if open tag, false otherwise
   */
  public Object mapSrcTag2XliffTag(Document doc, String elemName, boolean bOpen) {
    Element newElem = null;
    String xliffTag = "";

    TagProperties tagProps;  
    // Mapped tags become the configured XLIFF element. An x element also gets ts = name(boundary),
    // e.g. "b(0)".
    if ((tagProps = (TagProperties)mapTagsTbl.get(elemName)) != null) {
      xliffTag = tagProps.tag;		//lookup tagname in hash
      newElem = new Element(xliffTag);
      newElem.setAttribute("ctype", tagProps.ctype);
      
      if(xliffTag.equals("x")){
	      String tagboundary = tagProps.boundaryLevel;
	      tagboundary = elemName.trim() + "(" + tagboundary + ")";
	      newElem.setAttribute("ts", tagboundary);
      }
      else if (xliffTag.equals("ph")) {
          newElem.setAttribute("id", "p"+(++phID));
      }
    } 
    else {
      // mapping for unknown tags
      String mappingChar = null;
      // An unmapped name that is a known entity becomes a Text node, not an Element, which is why
      // the return type is Object. Any other unmapped name becomes a ph with ctype "un".
      mappingChar = mapEntity2Chars(elemName);
      if (mappingChar != null) {
    	  Text textNode = new Text(mappingChar); 
    	  return textNode;
      } 
      else {
        newElem = new Element("ph");
	    newElem.setAttribute("ctype", "un");
        newElem.setAttribute("id", "p"+(++phID));
      }      
    }
    
    return newElem;
  }

  /**
   * find appropriate element name for TagName in Hashtable
   * @param ctype Rtf element name
   * @return corresponding Xliff element name
   */
  public String mapCtype2Tag(String ctype) {
	  TagProperties tagProps;
	  
	  if ((tagProps = (TagProperties)mapTagsTbl.get(ctype)) != null) {
      return tagProps.tag;  //lookup tagname in hash
    } else  
      return null;
  }

  /**
   * find appropriate characters for Entity in Hashtable
   * @param entName entity name
   * @return corresponding characters
   */
  public String mapEntity2Chars(String entName) {
	  CharProperties charProps;
	  
	  if ((charProps = (CharProperties)mapCharsTbl.get(entName)) != null) {
      return charProps.value;
    } else  
      return null;
  }

  /**
   * find appropriate entity for charsBuf in Hashtable
   * @param charsBuf text characters for process
   * @return charsBuf after updating
   */
  public String mapChars2Entity(String charsBuf) {
    // Hashtable enumeration order is unspecified. Replacements run one after another, so later
    // keys also see text inserted by earlier ones.
    Enumeration keynum = mapCharsTbl.keys();
    
    while (keynum.hasMoreElements()) {
      String key = (String)keynum.nextElement();
      CharProperties charProps = (CharProperties)mapCharsTbl.get(key);
      String entValue = "";
      
      // A value starting with an apostrophe gets a backslash prefix, e.g. "'e9" becomes "\'e9".
      // Any other value gets the marker char in front and a trailing space. An empty value throws
      // here.
      if(charProps.value.charAt(0) == '\''){
        entValue = "\\" + charProps.value;
      }
      else {
      	entValue = (char)E0_BACKSLASH + charProps.value + " " ;
      }
      
      charsBuf = StringUtil.replaceSubstring(charsBuf, key, entValue);        
    }
      
    return charsBuf;        
  }
}
