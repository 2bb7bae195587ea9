/*
 * Builds mapping tables from an SGML converter init document and uses them to turn SGML tags and
 * characters into XLIFF elements and entities, or back. The constructor finds the init file, reads
 * its language indicator and fills two hashtables in one direction, chosen by the flag.
 * mapSrcTag2XliffTag, mapCtype2Tag, mapEntity2Chars and mapChars2Entity then read those tables.
 * Building the tables numbers pt mappings through ptID. Each mapSrcTag2XliffTag call can change
 * phID and the level and id state of a pt mapping, so the order of calls matters: an opening tag
 * must be mapped before its closing tag.
 */
package com.fentanix.eaglememex.mapping;

import com.fentanix.eaglememex.doc.InitDocument;
import com.fentanix.eaglememex.doc.InitDocumentImpl;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.StringUtil;
import com.fentanix.eaglememex.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Map SGML tags to appropriate Xliff elements
 */
public class MapSgml2Xliff {
    /**
     * Keys depend on the direction: the source tag name when mapping to XLIFF, the ctype when
     * mapping back to SGML.
     */
    private Hashtable mapTagsTbl    = new Hashtable();  // <Tag,TagProperties>
    /**
     * Mapping to XLIFF, the keys are entity names and the values are decoded characters; mapping
     * back, the keys are decoded characters and the values are entity names.
     */
    private Hashtable mapCharsTbl   = new Hashtable();  // <Chars, CharProperties>
    /**
     * ptID is raised once for each pt mapping built, so primaryIDs start at 1. phID is raised for
     * each ph element created, giving ids p1, p2, ... for the whole life of this object.
     */
    private int ptID = 0, phID = 0;
    private String langIndicate = null;
  
    /**
     * Read init file SGML and create a hashtable to keep the information of the corresponding xliff mapping.
     * Default file: taked from environment
     * @param initFileName init document (overwrite local value)
     * @param bXliff if this parameter is true then the hashtable from SGML to XLIFF will be created otherwise XLIFF to SGML
     * @throws EMXException Exception class containing exceptions from resource bundle
    */   
    public MapSgml2Xliff(String initFileName, boolean bXliff) throws EMXException{
    	InitDocument initDoc;
        File initFile = Tools.getFileEnv (initFileName, "eaglememex.ini.dir");
        // getFileEnv returns null when the file cannot be located; error 1310 then reports the
        // requested name.
        if (initFile == null) throw new EMXException("1310", new String[]{"__FILE__", initFileName});
        initDoc = new InitDocumentImpl(initFile, "converter", "html");
    	// Read before either table is built, so it is available in both directions.
    	langIndicate = initDoc.getXmlLangIndicate();
             
        if (bXliff){
            createSgml2XliffTbl(initDoc);
        }
        else{
            createXliff2SgmlTbl(initDoc);        
        }
    }
    
    public String getXmlLangIndicate() {
    	return langIndicate;
    }
  
    /**
     * One mapping entry. primaryID, subID, level, maxLevel and openIDs are changed while pt tags
     * are mapped and keep the pairing state between calls.
     */
    class TagProperties {
      protected boolean caseSensitive, hardBreak;
      protected String boundaryLevel = "0", ctype;
      protected String[] attrsList;
      protected boolean moveable;
      protected String tag;
      protected int primaryID, subID, level, maxLevel;
      /**
       * Holds the subIDs of bpt elements still open, innermost last.
       */
      protected ArrayList openIDs = new ArrayList();
      
      protected TagProperties(String ctype, boolean caseSens, boolean hardBreak, boolean moveable, String tag, String[] attrsList, String boundary) {      
        this.caseSensitive = caseSens;
        this.ctype = ctype;
        this.hardBreak = hardBreak;
        this.moveable  = moveable;
        this.tag   = tag;
        this.attrsList = attrsList;
        
        // A missing or empty hard-boundary leaves boundaryLevel at "0".
        if (boundary != null && !boundary.equals("")){	
      		    boundaryLevel = boundary;
        }      
      }
  
      protected TagProperties(String ctype, boolean caseSens, boolean hardBreak, boolean moveable, String tag, String[] attrsList, boolean isPt) {      
        this.caseSensitive = caseSens;
        this.ctype = ctype;
        this.hardBreak = hardBreak;
        this.moveable  = moveable;
        this.tag   = tag;
        this.attrsList = attrsList;
        
        // Only pt mappings use up a primaryID; other entries keep 0.
        if (isPt) {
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
     * Create hashtable to map the Tags and Characters from SGML to XLIFF
     * @param initDoc reference to the init document
    */      
    private void createSgml2XliffTbl(InitDocument initDoc) {
        List tag_mapList  = initDoc.getTagsMapList();
        List tagList      = initDoc.getGenericList();
        int countTagMap   = tag_mapList.size();
        int countTag      = tagList.size();    
        
        // For each tag-map entry, the first generic entry with the same ctype supplies hard-break,
        // moveable and xliff-tag. Entries whose ctype matches no generic entry are left out. A
        // later entry with the same source-tag replaces an earlier one.
        for (int i=0; i<countTagMap; i++) {
            Element tagMapElem = (Element)tag_mapList.get(i);
            String sourceTag = tagMapElem.getAttributeValue("source-tag");
            String caseSens  = tagMapElem.getAttributeValue("case-sensitive");
            String ctype     = tagMapElem.getAttributeValue("ctype");
            String attrs     = tagMapElem.getAttributeValue("attrs-list");
            String boundary  = tagMapElem.getAttributeValue("hard-boundary");
            // The semicolon-separated list is split, so "a=1;b=2" gives two items. A missing or
            // empty attribute gives null.
            String[] attrsList  = (attrs != null && !attrs.equals("")) ? attrs.split(";") : null;
            
            for(int z=0;z<countTag;z++){
                Element tagElem = (Element)tagList.get(z);
                String genCtype = tagElem.getAttributeValue("ctype");
                tagElem.getAttributeValue("direction");
                
                if(!genCtype.equals(ctype)) continue;
    
                String hardBreak = tagElem.getAttributeValue("hard-break");
                String moveable  = tagElem.getAttributeValue("moveable");
                String xliffTag = tagElem.getAttributeValue("xliff-tag");
    
                TagProperties tagProps;
                boolean bHardBreak = hardBreak.equals("yes");
                boolean bMoveable  = moveable.equals("yes");
                boolean bCaseSens  = caseSens.equals("yes");        
                
                // A pt mapping gets a primaryID. Every other tag keeps its boundary level instead.
                if (xliffTag.equals("pt")) {
              	  tagProps = new TagProperties(ctype, bCaseSens, bHardBreak, bMoveable, xliffTag, attrsList, true);      
                } else {
              	  tagProps = new TagProperties(ctype, bCaseSens, bHardBreak, bMoveable, xliffTag, attrsList, boundary);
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
            
            CharProperties charProps = new CharProperties(entValue);
            mapCharsTbl.put(entity, charProps);  
        }
    }
    
    /**
     * Create hashtable to map the Tags and Characters from XLIFF to SGML
     * @param initDoc reference to the init document
    */        
    private void createXliff2SgmlTbl(InitDocument initDoc) {
        List tagList = initDoc.getGenericList();
        List tag_mapList = initDoc.getTagsMapList();
        int countTag = tagList.size();
        int countTagMap = tag_mapList.size();    
    
        // The reverse direction loops over the generic entries first and takes the first tag-map
        // entry with the same ctype. The key is the ctype and tag holds the source tag, so
        // mapCtype2Tag returns the SGML tag name.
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
                
                TagProperties tagProps = new TagProperties(genCtype, bCaseSens, bHardBreak, bMoveable, sourceTag, null, "");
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
            // Here the entity name is the value and the decoded characters are the key. Entries
            // with an empty value are not stored at all.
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
      // The two ids are joined by "_", so primaryID 3 and subID 2 give "3_2".
      String id = Integer.toString(primaryID) + "_" + Integer.toString(subID);
      elem.setAttribute("id", id);
    }
   
    /**
     * Map Source tag to Xliff tag
     * @param doc document, which will belong to this tag
     * @param elemName name of the element
     * @param attrsList attributes of elemName
     * @param bOpen true, if open tag, false otherwise
     */
    public Element mapSrcTag2XliffTag(Document doc, String elemName, ArrayList attrsList, boolean bOpen) {
      Element newElem;
      String xliffTag = "";
      TagProperties tagProps;
      
      // The exact name is tried first. On a miss, the lower-cased name is accepted only if that
      // entry is not case-sensitive, so "P" matches a "p" entry only when case-sensitive is "no".
      if ((tagProps = (TagProperties)mapTagsTbl.get(elemName)) != null) {
        xliffTag = tagProps.tag;	//lookup tagname in hash
      } else {
        String lowerElemName = elemName.toLowerCase();
        if ((tagProps = (TagProperties)mapTagsTbl.get(lowerElemName)) != null && !tagProps.caseSensitive) {
          xliffTag = tagProps.tag;
        }
      }
      
      if (!xliffTag.equals("")) { 
        // add the attributes of elemName from the mapping
        if (bOpen && tagProps.attrsList != null) {
          for (int i = 0; i < tagProps.attrsList.length; i++)
            attrsList.add(tagProps.attrsList[i]);
        }

        // check if it's pt tag, so add 'b' resp 'e' to the xliffTag
        if (xliffTag.equals("pt")) {
          // pt becomes bpt for an opening tag and ept for a closing one.
          if (bOpen) xliffTag = 'b' + xliffTag;
          else       xliffTag = 'e' + xliffTag;
        }
        
        newElem = new Element(xliffTag);

        // ept elements carry no ctype.
        if (!xliffTag.equals("ept")) {
          	newElem.setAttribute("ctype", tagProps.ctype);
        }

        if(xliffTag.equals("x")){
      	  // The ts attribute is "name(level)" for an opening tag and "name(-level)" for a closing
      	  // one. For example, tag "br" with level 2 gives "br(2)" or "br(-2)".
      	  String tagboundary = (bOpen) ? tagProps.boundaryLevel : "-" + tagProps.boundaryLevel;
      	  tagboundary = elemName.trim() + "(" + tagboundary + ")";
      	  newElem.setAttribute("ts", tagboundary);
        }
        else if (xliffTag.endsWith("pt")) {
          if (bOpen) {
            // Each bpt gets a new subID, which is pushed on openIDs. For example, three nested
            // opens of one pt mapping with primaryID 1 give ids 1_1, 1_2 and 1_3, with level 3.
            tagProps.subID++;
            tagProps.maxLevel++;
            tagProps.level++;
            tagProps.openIDs.add(new Integer(tagProps.subID));
            addPtIdAttr(newElem, tagProps.primaryID, tagProps.subID);
          } else {
            // The id set here is replaced by the popped subID below. Its computed number is used
            // only in the warning text.
            addPtIdAttr(newElem, tagProps.primaryID, tagProps.subID -  (tagProps.maxLevel - tagProps.level));
            // A closing tag with no open bpt returns null, so callers must handle a null element.
            if (tagProps.level <= 0) {
              System.out.println("Warning: there is ept without bpt(" + tagProps.primaryID + "_" +
                  (tagProps.subID - (tagProps.maxLevel - tagProps.level)) + ")\n");
              System.out.println("         this will be removed from Document!!!\n");
              return null;
            }
            tagProps.level--;
            // The innermost open subID is popped, so the closing tags in the example above get
            // 1_3, 1_2 and 1_1 in that order.
            addPtIdAttr(newElem, tagProps.primaryID, ((Integer)tagProps.openIDs.remove(tagProps.openIDs.size() - 1)).intValue());
            // Once every bpt is closed, maxLevel is reset. subID keeps growing, so the next pair
            // starts at 1_4 and does not reuse ids.
            if (tagProps.level == 0) {
            	tagProps.maxLevel = 0;  //reset to 0                
            }
          }
      }
      else if (xliffTag.endsWith("ph")) {
        // Any tag name ending in "ph" gets the next p-number id from the shared counter.
        newElem.setAttribute("id", "p"+(++phID));
      }
      }
      else {
        // mapping for unknown tags
        newElem = new Element("ph");
        // Tags with no mapping become ph elements with ctype "un".
        newElem.setAttribute("ctype", "un");
        newElem.setAttribute("id", "p"+(++phID));
      }
  
      return newElem;
    }
  
    /**
     * find appropriate element name for TagName in Hashtable
     * @param ctype Sgml element name
     * @return corresponding Xliff element name
     */
    public String mapCtype2Tag(String ctype) {
  	  TagProperties tagProps;
  	  
  	  if ((tagProps = (TagProperties)mapTagsTbl.get(ctype)) != null) {
        return tagProps.tag;  //lookup tagname in hash
      } else {
        return null;
      }
    }
    
    /**
     * find appropriate characters for EntityName in Hashtable
     * @param entName entity name
     * @return corresponding characters
     */
    public String mapEntity2Chars(String entName) {
  	  CharProperties charProps;
  	  
  	  if ((charProps = (CharProperties)mapCharsTbl.get(entName)) != null) {
        return charProps.value;
      } else {
        return null;
      }
    }
  
    /**
     * find appropriate entity for CharsBuf in Hashtable
     * @param charsBuf text characters for process
     * @return charsBuf after updating
     */
    public String mapChars2Entity(String charsBuf) {
      // The ampersand is replaced before any other key so that the '&' added by the other
      // replacements is not escaped again. For example, with "&"→"amp" and "<"→"lt", "a<b&c"
      // becomes "a&lt;b&amp;c". If "&" were replaced last, "&lt;" would turn into "&amp;lt;".
      CharProperties ampProps = (CharProperties)mapCharsTbl.get("&");
      if (ampProps != null) {
        charsBuf = StringUtil.replaceSubstring(charsBuf, "&", "&" + ampProps.value + ";");
      }
      // The remaining keys come in hashtable order. That order is not fixed, so keys that overlap
      // can be replaced in any order.
      Enumeration keynum = mapCharsTbl.keys();
      
      while (keynum.hasMoreElements()) {
        String key = (String)keynum.nextElement();
        if (key.equals("&")) continue;
        CharProperties charProps = (CharProperties)mapCharsTbl.get(key);
        String entValue = "&" + charProps.value + ";";
        charsBuf = StringUtil.replaceSubstring(charsBuf, key, entValue);        
      }
      	
      return charsBuf;
    }
  }
