package com.fentanix.eaglememex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Moves inline markup between XLIFF and TMX: XliffToTMX wraps XLIFF inline tags as escaped text
 * inside <ph> elements, and TmxToXliff unwraps them. Each wrapped form must stay identical in both
 * methods.
 */
public class TmxXliffConverter {
  /**
   * Above 2, XliffToTMX logs its input and output. Above 3, TmxToXliff does too.
   */
  private static int iLogLevel = 0;
  private static String logfilename = EMXProperties.getInstance().getEMXProperty("eaglememex.log.file");
  /**
   * standard constructor
   */
  public TmxXliffConverter() {
    // Reloads the shared static log level and log file, so every caller sees the change.
    this.setLogging();
  }

  public static void setLogging() {
    // get log level
    String loglevel =  EMXProperties.getInstance().getEMXProperty("eaglememex.log.loglevel");
    if ( loglevel != null ) {
      // A non-numeric property value throws NumberFormatException.
      iLogLevel = Integer.parseInt(loglevel);
    } else {
      iLogLevel = 0;
    }
    logfilename = LogPrint.returnLogFile();
    LogPrint.setLogFile( logfilename );
  }
  /**
   * Converts a XLIFF format into the TMX markup equivalent.
   * @param _xliffTextToConvert  The XLIFF text to be converted
   * @return                     The TMX string
   */
  public static String XliffToTMX( String _xliffTextToConvert )
  {
    String s = _xliffTextToConvert;
    
    if ( iLogLevel > 2)
      LogPrint.println("Before=" + s);

    // store the mrk tags...
    s = s.replaceAll("<mrk mtype=\"protected\">(.*?)</mrk>","<ph>&lt;mrk mtype=\"protected\"&gt;$1&lt;/mrk&gt;</ph>");
    // Paired mrk elements are wrapped first. Any unpaired opening or closing tags left over are
    // wrapped one at a time afterwards.
    s = s.replaceAll("<mrk mtype=\"protected\">","<ph>&lt;mrk mtype=\"protected\"&gt;</ph>");
    s = s.replaceAll("</mrk>","<ph>/&lt;mrk&gt;</ph>");

    // convert CTYPE to TYPE
    s = s.replaceAll("ctype=","type=");
    
    // store inline tags..
    
    s = s.replaceAll("<x(.*?)/>","<ph>&lt;x$1/&gt;</ph>");
    // Each tag is wrapped lazily up to the nearest "/>", so each empty tag gets its own ph.
    s = s.replaceAll("<bx(.*?)/>","<ph>&lt;bx$1/&gt;</ph>");
    s = s.replaceAll("<ex(.*?)/>","<ph>&lt;ex$1/&gt;</ph>");

    s = s.replaceAll("<bpt(.*?)</bpt>","<ph>&lt;bpt$1&lt;/bpt&gt;</ph>");
    // The closing text is written as "ebpt". TmxToXliff looks for exactly that text when restoring
    // ept.
    s = s.replaceAll("<ept(.*?)</ept>","<ph>&lt;ept$1&lt;/ebpt&gt;</ph>");

    s = s.replaceAll("<it(.*?)</it>","<ph>&lt;it$1&lt;/it&gt;</ph>");

    // Innermost g first, so a nested g becomes a ph inside the ph of its parent, as an x does.
    String before;
    do {
      before = s;
      s = s.replaceAll("<g((?:(?!<g).)*?)</g>","<ph>&lt;g$1&lt;/g&gt;</ph>");
    } while (!s.equals(before));

    // mark entities
    s = s.replaceAll("<ph>&amp;(.*?);</ph>","<ph>!entitity!&amp;$1;!entitity!</ph>");
    // replace entititys in entities
    s = s.replaceAll("<ph>&lt;ph.*?&gt;&amp;amp;(.*?);&lt;/ph&gt;</ph>"
                        ,"<ph>!entitity!&amp;$1;!entitity!</ph>");

    
    if ( iLogLevel > 2)
      LogPrint.println("After=" + s);
    
    return(s);
  }

  /**
   * Converts a TMX format into the XLIFF markup equivalent.
   * @param _tmxTextToConvert  The TMX text to be converted
   * @return                   The XLIFF string
   */
  public static String TmxToXliff( String _tmxTextToConvert )
  {
    String s = _tmxTextToConvert;

    // With no "<ph" nothing was wrapped. The text is returned unchanged and typeCtypeReplace is
    // skipped.
    if (s.indexOf("<ph") == -1){
      return s; // return original string
    }


    if ( iLogLevel > 3)
      LogPrint.println("Before=" + s);

    // restore mrk tags
    s = s.replaceAll("<ph>&lt;mrk mtype=\"protected\"&gt;(.*?)&lt;/mrk&gt;</ph>","<mrk mtype=\"protected\">$1</mrk>");
    s = s.replaceAll("<ph>&lt;mrk mtype=\"protected\"&gt;</ph>","<mrk mtype=\"protected\">");
    s = s.replaceAll("<ph>/&lt;mrk&gt;</ph>","</mrk>");

    // restore inline tags..
    s = s.replaceAll("<ph>&lt;x(.*?)/&gt;</ph>","<x$1/>");
    s = s.replaceAll("<ph>&lt;bx(.*?)/&gt;</ph>","<bx$1/>");
    s = s.replaceAll("<ph>&lt;ex(.*?)/&gt;</ph>","<ex$1/>");

    s = s.replaceAll("<ph>&lt;bpt(.*?)&lt;/bpt&gt;</ph>","<bpt$1</bpt>");
    s = s.replaceAll("<ph>&lt;ept(.*?)&lt;/ebpt&gt;</ph>","<ept$1</ept>");

    s = s.replaceAll("<ph>&lt;it(.*?)&lt;/it&gt;</ph>","<it$1</it>");

    // Innermost g first, the way XliffToTMX wrapped them.
    String before;
    do {
      before = s;
      s = s.replaceAll("<ph>&lt;g((?:(?!<ph>&lt;g).)*?)&lt;/g&gt;</ph>","<g$1</g>");
    } while (!s.equals(before));
    // restore CTYPE on the restored g, x and bx tags
    s = s.replaceAll("<(g|x|bx)(\\s[^>]*?)?\\stype=","<$1$2 ctype=");
    // entitities
    s = s.replaceAll("<ph>!entitity!&amp;(.*?);!entitity!</ph>","<ph>&amp;$1;</ph>");
    

    if ( iLogLevel > 3  )
      LogPrint.println("Inbetween=" + s);

    s = s.replaceAll("<ph>&lt;ph ctype", "<ph type");
    s = s.replaceAll("&gt;&amp;", ">&");
    s = s.replaceAll("&amp;gt;&lt;/ph&gt;</ph>", "&gt;</ph>");
    s = s.replaceAll(" *?id=\".*?\"&gt;&amp;lt;", ">&lt;");
    s = s.replaceAll("<ph>&lt;ph>", "<ph>");
    // This removes every id attribute in the segment, not only those on ph elements.
    s = s.replaceAll(" id=\".*?\"", ""); // remove all ids --> only one id of a type per line
    // Strips spaces before every '>' in the segment.
    s = s.replaceAll(" *?>", ">");
    s = s.replaceAll("&lt;ph>&lt;", "&lt;");
    // replace double encoded < -->
    
    s = s.replaceAll("&amp;amp;amp;lt;", "&amp;lt;");
    s = s.replaceAll("&amp;amp;lt;", "&amp;lt;");

    s = s.replaceAll("<ph>&lt;ph type","<ph type");

    // if the previous replacings failed...
    s =TmxXliffConverter.typeCtypeReplace(s);

    if ( iLogLevel > 3)
      LogPrint.println("After=" + s);
    
    return(s);
  }
  
  /**
   * Remove the given ids from a XLIFF segment
   * @param _segment The XLIFF segment
   * @return         The XLIFF segment without ids
   */
  public static String RemoveIdFromXliff( String _segment ) { 
	  String s = _segment;
	    
	    // Segments without "<ph" keep their ids.
	    if (s.indexOf("<ph") == -1){
	        return s; // return original string
	      }
	    s = s.replaceAll(" id=\".*?\"", ""); // remove all ids --> only one id of a type per line
	    return s;
  }
  
  /**
   * Returns the segment unchanged.
   */
  public static String replacePHBack( String _segment ) {
	    
	    String s = _segment;
	    
	    return s;
  }

  public static String typeCtypeReplace(String segment) {
	  String newsegment = segment;
	   if (newsegment.indexOf(" type=") > -1 && newsegment.indexOf("<ph") > -1) {
		  
		  // find all <ph> Tags with " type="
		  Pattern p = Pattern.compile("(<ph.*?type=\".*?\".*?>)");
	      Matcher m = p.matcher(newsegment);
	      while (m.find()) {
	    	  String match = m.group(0);
			  String x = match;
			  x = x.replaceAll(" type=", " ctype=");
			  // Every occurrence of the matched text in the segment is rewritten, not only the one
			  // found. Quoting makes the search text literal.
			  segment = segment.replaceAll(java.util.regex.Pattern.quote(match), Matcher.quoteReplacement(x));
	      }
	      return segment;
	  } else {
		  return segment;
	  }
  }

  /**
   * Inverse of typeCtypeReplace: turns " ctype=" back into " type=" inside ph start tags.
   */
  public static String cTypeTypeReplace(String segment) {
	  String newsegment = segment;
	   if (newsegment.indexOf(" ctype=") > -1 && newsegment.indexOf("<ph") > -1) {
		  
		  // find all <ph> Tags with " ctype="
		  Pattern p = Pattern.compile("(<ph.*?ctype=\".*?\".*?>)");
	      Matcher m = p.matcher(newsegment);
	      while (m.find()) {
	    	  String match = m.group(0);
			  String x = match;
			  x = x.replaceAll(" ctype=", " type=");
			  segment = segment.replaceAll(java.util.regex.Pattern.quote(match), x);
	      }
	      return segment;
	  } else {
		  return segment;
	  }
  }
}
