/*
 * Works out the path of the XML catalogue file from configuration. An explicit catalogue property
 * takes precedence; otherwise the ini directory property is put in front of a default file name
 * that callers may replace. getArayaDefaultCatalogue logs its choice, but stops logging in both
 * branches once the default branch has run.
 */
package com.fentanix.xml;

import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;

public class ArayaCatalogue {


   public static String getDefaultCatalogueName() {
      return defaultCatalogueName;
   }


   public static void setDefaultCatalogueName(String defaultCatalogueName) {
      ArayaCatalogue.defaultCatalogueName = defaultCatalogueName;
   }


   public static String defaultCatalogueName = "catalogue.xml";


   public static String getArayaDefaultXMLCatalogue()
   {
      String catalogue;
      String prefix = EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
      if (prefix == null) prefix = "";
      // Plain concatenation with no separator added, so the ini directory value needs its own
      // trailing separator: "conf/" gives "conf/catalogue.xml", while a missing property yields
      // the bare file name.
      catalogue = prefix + ArayaCatalogue.getDefaultCatalogueName();
      return catalogue;
   }


   /**
    * Set only by the default branch below; until then the property branch logs on every call.
    */
   private static boolean bDefaultLoaded = false;
   public static String getArayaDefaultCatalogue()
   {
      String catalogue;
      catalogue = EMXProperties.getInstance().getEMXProperty ("eaglememex.xml.catalogue");
      if (catalogue != null)
      {
         if (!bDefaultLoaded) LogPrint.println("Properties catalogue: " + catalogue);
         return catalogue;
      }
      String prefix = EMXProperties.getInstance().getEMXProperty("eaglememex.ini.dir");
      if (prefix == null) prefix = "";
      catalogue = prefix + ArayaCatalogue.getDefaultCatalogueName();
      if (!bDefaultLoaded) LogPrint.println("Default catalogue: " + catalogue);
      bDefaultLoaded = true;
      return catalogue;
   }
}
