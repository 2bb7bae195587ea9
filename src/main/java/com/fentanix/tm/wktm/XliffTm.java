/*
 * Runs translation-memory lookups for every trans-unit of an XLIFF document and writes the hits
 * back as alt-trans elements. Each of the three entry points (translate, newtranslate,
 * multipleDBtranslate) first sets the shared fields for languages, threshold, databases and the
 * replacement-class helper, and records a phase in the header of the first file element. It then
 * takes each source segment, counts its words and searches once with the plain text. When the
 * helper finds replacement classes it searches a second time with the marked-up text, and every
 * hit goes to insertTranslation. insertTranslation scores the hit, builds alt-trans elements with
 * their props and puts back the hashtable values it changed. Finally the alt-trans children of
 * each unit are sorted and the document is stored to the output path.
 */
package com.fentanix.tm.wktm;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.util.DOMUtil;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.StringUtil;
import com.fentanix.tm.kdtree.KdTree;
import com.fentanix.tm.leven.Leven;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;

/**
 *	xliff translation memory.
 *
 */
public class XliffTm {

    /**
     * Master switch for all replacement-class handling; every use also requires the per-call
     * searchrepl flag. It starts true and no method here assigns it.
     */
    private boolean dorepl = true;

    /**
     * Input XLIFF path, read only when the constructor receives no document.
     */
    private String XLIFFFILE;
    /**
     * Output path; every translate variant stores the document here when it is done.
     */
    private String TRANSLATEDFILE;
    private XliffDocument doc = null;
    /**
     * Value of the debug.level property; at 1 or above the methods log intermediate strings and
     * counts.
     */
    private int DEBUGSWITCH;

    /**
     * Set by each entry point and read by insertTranslation, so an entry point must run first; the
     * source code is normalised, while the target code is kept as the caller gave it.
     */
    private String SOURCELANGUAGE;
    private String TARGETLANGUAGE;
    /**
     * Single database for translate and newtranslate; multipleDBtranslate works with DATABASEs
     * instead and does not set this.
     */
    private WkTmxDb DATABASE;

    /**
     * Xliff object constructor;
     */
    public XliffTm (XliffDocument xliffDoc, String xlifffile, String translatedfile) throws EMXException {
        // When xliffDoc is null the document is loaded from xlifffile; otherwise the given
        // instance is used and the path is kept only for logging.
        XLIFFFILE = xlifffile;
        TRANSLATEDFILE = translatedfile;
        if (xliffDoc == null) {
            LogPrint.println ("Open xliff document", xlifffile);
            doc = new XliffDocumentImpl(new File(XLIFFFILE));
        } else {
            doc = xliffDoc;
        }
        DEBUGSWITCH = EMXProperties.getInstance().getIntEMXProperty("debug.level");
    }

    /**
     * Databases searched by multisearchentryfuzzy; only multipleDBtranslate sets this, so it is
     * null until that method runs.
     */
    private WkTmxDb[] DATABASEs = null;

    /**
     * Minimum match quality; insertTranslation builds alt-trans elements only when the quality,
     * possibly recomputed there, is at least this value.
     */
    private int SIMILARITY;

    /**
	 * Add the tm action to the history.
	 */
    private void addHistory (Element fileElem, String trgLan) {
        // Expects the file element to contain a header child. trgLan is a semicolon-separated list
        // of target language codes.
        Element header = fileElem.getChild ("header");
        StringTokenizer trgtoken = new StringTokenizer (trgLan, ";");
        int counttoken = trgtoken.countTokens();
        String [] trglanlist = new String [counttoken];
        counttoken = 0;
        while (trgtoken.hasMoreTokens()) {
            trglanlist [counttoken++] = trgtoken.nextToken();
        }
        trgtoken = null;
        // With exactly one code the file's target-language attribute is set; with any other count
        // the whole list goes into header props instead. Example: "de;fr" with no property named
        // de or fr yields targetlangs "de;fr" and longtargetlans "de de;fr fr".
        if (trglanlist.length != 1) {
            Element propgroup = header.getChild ("prop-group");
            if (propgroup == null) {
                propgroup = new Element ("prop-group");
                header.addContent (propgroup);
            }
            Element prop = new Element ("prop");
            prop.setAttribute ("prop-type", "targetlangs");
            prop.addContent (trgLan);
            propgroup.addContent (prop);
            prop = new Element ("prop");
            prop.setAttribute ("prop-type", "longtargetlans");
            String longlang = "";
            for (int i=0; i<trglanlist.length; i++) {
                // Each code is looked up as a property key for its long name; a missing or empty
                // value falls back to the code itself.
                String lg = EMXProperties.getInstance().getEMXProperty(trglanlist[i]);
                if (lg == null || lg.equals("")) lg = trglanlist[i];
                longlang += ";" + trglanlist[i] + " " + lg;
            }
            // Drops the leading semicolon that the loop puts before the first entry.
            longlang = longlang.substring (1);
            prop.addContent (longlang);
            propgroup.addContent (prop);
        } else {
            fileElem.setAttribute ("target-language", trglanlist[0]);
        }
        // A new phase is appended on every run, so repeated runs on the same document accumulate
        // phase elements.
        Element phaseGroup = header.getChild ("phase-group");
        if (phaseGroup == null) {
            phaseGroup = new Element ("phase-group");
            header.addContent (phaseGroup);
        }
        Element phase = new Element ("phase");
        Calendar calendar = Calendar.getInstance(Locale.US);
        // MONTH is zero-based, hence the +1; HOUR is the 12-hour field and no part is zero-padded,
        // so the value reads day-month-year hour:minute:second without AM or PM.
        String time = calendar.get (Calendar.DATE) + "-" +
                      (calendar.get (Calendar.MONTH) + 1) + "-" +
                      calendar.get (Calendar.YEAR) + " " +
                      calendar.get (Calendar.HOUR) + ":" +
                      calendar.get (Calendar.MINUTE) + ":" +
                      calendar.get (Calendar.SECOND);
        phase.setAttribute ("tool", "TM version 1.6.8 from 28-07-2003");
        phase.setAttribute ("phase-name", "3");
        phase.setAttribute ("process-name", "TM");
        phase.setAttribute ("date", time);
        phaseGroup.addContent (phase);
        
        header = null;
        phaseGroup = null;
        phase = null;
        calendar = null;
        time = null;
    }

    /**
 	 * Compare the match qualities of two match alternatives.
 	 */
    static class MatchQualityComp implements Comparator {
        /**
         * Orders alt-trans elements by language ascending ignoring case, then match-quality
         * descending, then format-diff ascending, then plain matches before replacement matches.
         * Every compared element needs a language attribute, a numeric match-quality and a
         * prop-group whose first prop has a prop-type; insertTranslation writes all of these.
         */
        public int compare(Object o1, Object o2) {
            Element a = (Element)o1;
            Element b = (Element)o2;
            Namespace namespace = Namespace.XML_NAMESPACE;
            String a_lan = a.getAttributeValue ("xml:lang");
            String b_lan = b.getAttributeValue ("xml:lang");
            // Falls back to the lang attribute in the XML namespace, which is how
            // insertTranslation writes it.
            if (a_lan == null) a_lan = a.getAttributeValue ("lang", namespace);
            if (b_lan == null) b_lan = b.getAttributeValue ("lang", namespace);

            // sort by language
            int lancompare = a_lan.compareToIgnoreCase (b_lan);
            // When the languages differ, their case-insensitive order decides alone.
            if (lancompare == 0) {
                // sort by match quality
                int a_quality = Integer.parseInt (a.getAttributeValue ("match-quality"));
                int b_quality = Integer.parseInt (b.getAttributeValue ("match-quality"));
                // Higher quality sorts first, so an alternative at 95 comes before one at 80.
                if (a_quality < b_quality) {
                    return 1;
                } else if (a_quality > b_quality) {
                    return -1;
                } else {
                    // sort by format-diff
                    Element a_prop = DOMUtil.getChildWithAttr (a.getChild ("prop-group"), "prop", "prop-type", "format-diff");
                    Element b_prop = DOMUtil.getChildWithAttr (b.getChild ("prop-group"), "prop", "prop-type", "format-diff");
                    // empty and non-numeric values count as format-diff=0
                    int a_formatdiff = 0;
                    try {
                        a_formatdiff = Integer.parseInt (a_prop.getText());
                    } catch (NumberFormatException ex) {
                        a_formatdiff = 0;
                    }
                    int b_formatdiff = 0;
                    try {
                        b_formatdiff = Integer.parseInt (b_prop.getText());
                    } catch (NumberFormatException ex) {
                        b_formatdiff = 0;
                    }
                    // Lower format-diff sorts first, so among equal qualities the alternative with
                    // fewer formatting differences wins.
                    if (a_formatdiff < b_formatdiff) {
                        return -1;
                    } else if (a_formatdiff > b_formatdiff) {
                        return 1;
                    } else {
                        // alternatives whose first prop is format-diff sort before replacement-class matches
                        String a_proptype = a.getChild ("prop-group").getChild ("prop").getAttributeValue ("prop-type");
                        String b_proptype = b.getChild ("prop-group").getChild ("prop").getAttributeValue ("prop-type");
                        if (a_proptype.equals (b_proptype))
                            return 0;
                        else if (a_proptype.equals ("format-diff"))
                            return -1;
                        else
                            return 1;
                    }
                }
            } else {
                return lancompare;
            }
        }
    }
    /**
     * One shared instance serves every sort; the comparator keeps no state.
     */
    private static MatchQualityComp matchqualitycomp = new MatchQualityComp ();

    /**
	 * Sort the match quality list of alternative translations.
	 */
    private static void sortmatchesquality (List list) {
        // Collections.sort is stable, so alternatives that are equal under every key keep their
        // insertion order.
        Collections.sort (list, matchqualitycomp);
    }

    /**
     * Go through list of trans-unit elements and sort each list of
     * alternative translations.
     *
     * @param  transunits Element list of trans-units.
     */
    private void sortMatchQuality (List transunits) {
        Element transunit;
        Iterator it = transunits.iterator();
        while (it.hasNext()) {
            transunit = (Element)it.next();
            // Copied into a Vector because the JDOM getChildren list is live, and removeChildren
            // would otherwise empty it before sorting.
            List alttransunits = new Vector (transunit.getChildren ("alt-trans"));
            // If the trans-unit has two or more alternative translations,
            // sort them.
            if (alttransunits.size () > 1) {
                // Remove all the alternative translations.
                transunit.removeChildren ("alt-trans");
                // Sort the vector of alternative translations.
                sortmatchesquality (alttransunits);
                // Insert the alternative translations in the sorted order.
                Iterator italttrans = alttransunits.iterator();
                while (italttrans.hasNext()) {
                    // The sorted alternatives are appended at the end of the unit, so afterwards
                    // they follow any other children such as the count-group.
                    transunit.addContent ((Element)italttrans.next());
                }
            }
        }
    }

    /**
     * Replacement-class helper for the current run, or null when replacement is off or no classes
     * were read; insertTranslation reads it through this field.
     */
    private WkRepl REPLCLASS = null;

// Check if a word contains a number
    private boolean isWordNumber (String str) {
        // Returns true if any character is a digit, so tokens such as "A4" or "2nd" count as
        // numbers and are left out of word counts.
        char [] chars = str.toCharArray();
        boolean hasDigit = false;
        for (int i=0; i<chars.length; i++) {
            if (Character.isDigit(chars[i])) hasDigit = true;
        }
        return hasDigit;
    }

    /**
     * Searches the single database db for each trans-unit, inserts the matches and stores the
     * document to the output path. The return value is always 0.
     */
    public int translate (String srcLan, String trgLan, WkTmxDb db, int similarity, boolean searchrepl) throws EMXException {

        SOURCELANGUAGE = srcLan;
        TARGETLANGUAGE = trgLan;
        DATABASE = db;
        SIMILARITY = similarity;

        // Only the source code is normalised; TARGETLANGUAGE keeps the caller's form for the
        // searches.
        SOURCELANGUAGE = WkTmxDb.normaliseLanguageCode (SOURCELANGUAGE);
        if (dorepl && searchrepl) REPLCLASS = new WkRepl (SOURCELANGUAGE, TARGETLANGUAGE);
        WkRepl replinst = REPLCLASS;
        String tbxfile = EMXProperties.getInstance().getEMXProperty ("replacement.class.file");
        // The helper stays only when a replacement-class file is configured and reading it yields
        // at least one class. Otherwise both the local and the field are cleared, which disables
        // the second search pass and all replacement handling in insertTranslation.
        if (dorepl && searchrepl && tbxfile != null && !tbxfile.equals ("")) {
            int num = replinst.readReplClasses (tbxfile, false);
            if (num == 0) { replinst = null; REPLCLASS = null; }
        } else {
            replinst = null; REPLCLASS = null;
        }

        // Search translations for every trans-unit
        LogPrint.println ("Starting search translations");
        List fileList = doc.getFileElementList();
        // History goes into the first file element only, while the trans-unit list covers the
        // whole document.
        Element fileElem = (Element) fileList.get(0);
        addHistory (fileElem, trgLan);
        // Trans-units are processed in document order; insertTranslation relies on this order when
        // it joins the following units for multi-segment entries.
        List transunits = doc.getTransUnitElementList();
        String searchSource;
        WkTmxDb tmxdb = DATABASE;

        int i;
        for (i = 0; i < transunits.size(); i++) {
            Element transunit = (Element) transunits.get(i);
            Element source = transunit.getChild("source");
            if (DEBUGSWITCH >= 1) LogPrint.println ("translate Number of child nodes: " + (1));
            if (source != null) {
                String sourcesegment = DOMUtil.node2string (source);
                // Strips the serialized source wrapper. sourceformatstring keeps the inline tags
                // for the format comparison, while sourcesegment loses them for searching.
                sourcesegment = sourcesegment.replaceAll ("<source.*?>", ""); //delete <source>
                sourcesegment = sourcesegment.replaceAll ("</source.*?>", ""); //delete </source> (if more than one line)
                String sourceformatstring = sourcesegment;
                if (DEBUGSWITCH >= 1) LogPrint.println ("Old: \"" + sourcesegment + "\"");
                sourcesegment = WkTmxDb.removeTMXFormatTags (sourcesegment);
                if (DEBUGSWITCH >= 1) LogPrint.println ("New: \"" + sourcesegment + "\"");

                // Count the words in the segment and attach it to trans-unit as metadata
                Element countgroup = new Element ("count-group");
                countgroup.setAttribute ("name", "ARAYA_COUNT");
                Element count = new Element ("count");
                count.setAttribute ("count-type", "new");
                count.setAttribute ("unit", "word");
                countgroup.addContent (count);

                // Splits on runs of spaces, commas, colons, periods, question marks and
                // exclamation marks. Empty tokens, which come from a leading delimiter, and tokens
                // containing a digit are not counted. Example: "Press 2 buttons." gives Press, 2
                // and buttons, so the count is 2.
                String[] sourcesegmentwordlist = sourcesegment.split("[ ,:\\.\\?\\!]+");
                int wordnum = 0;
                String word;

                for (int n=0; n<sourcesegmentwordlist.length; n++) {
                    word = sourcesegmentwordlist[n];
                    if (!word.equals ("")) {
                        if (!isWordNumber (word)) {
                            wordnum++;
                        }
                    }
                }

                count.addContent (Integer.toString (wordnum));
                transunit.addContent (countgroup);

                // Whitespace is normalised and the text is wrapped in seg tags for the database
                // search; the last argument 0 marks a search without replacement classes.
                searchSource = Text.normalizeString (sourcesegment);
                searchSource = "<seg>" + searchSource + "</seg>";
                // Each result is a list of unique id, Integer quality, source hashtable and a
                // stack of target hashtables, unpacked below.
                Stack result = tmxdb.searchentryfuzzy (searchSource, SOURCELANGUAGE, TARGETLANGUAGE, SIMILARITY,0);
                if (DEBUGSWITCH >= 1) LogPrint.println ("translate (after searchentryfuzzy): " + result.size());

                // getTMXFormatTags returns the tag-only string at index 0 and the list of tags at
                // index 1; only the size of that list is used.
                List retSourceformat = WkTmxDb.getTMXFormatTags (sourceformatstring);
                sourceformatstring = (String) retSourceformat.get (0);
                List sourceformat = (List) retSourceformat.get (1);
                int sourceformatnum = sourceformat.size();

                Iterator itResult = result.iterator();
                List list;
                Hashtable hSource;
                Stack targetfoundresults;
                int levenqual = 0;
                String uniqueid = "";
                // Hits are inserted in the order the search returned them; their final order in
                // the file comes from sortMatchQuality.
                while (itResult.hasNext()) {
                    list = (List)itResult.next();
                    uniqueid = (String) list.get (0);
                    levenqual = ((Integer)list.get (1)).intValue();
                    hSource = (Hashtable) list.get (2);
                    targetfoundresults = (Stack) list.get (3);
                    // Every hit is passed with the format-stripped source and repltype 0, marking
                    // it as a plain match.
                    insertTranslation (i, transunits, sourcesegment, sourceformatstring, sourceformatnum, transunit, uniqueid, levenqual, hSource, targetfoundresults, 0, searchrepl);
                }
                if (DEBUGSWITCH >= 1) {
                    LogPrint.println ("translate (before replacmentclasses)");
                }
                int sourcereplnum = 0;
                String sourcesegmentrepl = null;
                Stack resultrepl = new Stack();
                // The second pass runs only with an active replacement helper, and only when
                // markup finds at least one class.
                if (dorepl && searchrepl && replinst != null) {
                    // markup returns the number of replacement classes found at index 0 and the
                    // marked-up text at index 2.
                    List resultList = replinst.markup (sourcesegment, 0);
                    sourcereplnum = ((Integer) resultList.get (0)).intValue();
                    sourcesegmentrepl = ((String) resultList.get (2));
                    if (DEBUGSWITCH >= 1) {
                        LogPrint.println ("New Repl Class Search (" + sourcereplnum + "): \"" + sourcesegmentrepl + "\"");
                    }
                    if (sourcereplnum > 0) {
                        // Each marked run of four double-dash fields collapses to its first field,
                        // so "--A--B--C--" becomes "A"; the database is then searched again with
                        // this text and the class count.
                        sourcesegmentrepl = sourcesegmentrepl.replaceAll ("--(.+?)--.+?--.*?--", "$1");
                        searchSource = Text.normalizeString (sourcesegmentrepl);
                        searchSource = "<seg>" + searchSource + "</seg>";
                        resultrepl = tmxdb.searchentryfuzzy (searchSource, SOURCELANGUAGE, TARGETLANGUAGE, SIMILARITY,sourcereplnum);
                        if (DEBUGSWITCH >= 1) LogPrint.println ("Repl Class Search Result: " + resultrepl.size());
                        itResult = resultrepl.iterator();
                        while (itResult.hasNext()) {
                            list = (List)itResult.next();
                            uniqueid = (String) list.get (0);
                            levenqual = ((Integer)list.get (1)).intValue();
                            hSource = (Hashtable) list.get (2);
                            targetfoundresults = (Stack) list.get (3);
                            // Second-pass hits use repltype 1, which makes insertTranslation adapt
                            // them first and reset their hashtables afterwards.
                            insertTranslation (i, transunits, sourcesegment, sourceformatstring, sourceformatnum, transunit, uniqueid, levenqual, hSource, targetfoundresults, 1, searchrepl);
                        }
                    }
                }
            }
        }

        LogPrint.println ("Sorting match quality", TRANSLATEDFILE);
        // Sorting runs once after all units are filled, so the alt-trans elements from both passes
        // are ordered together.
        sortMatchQuality (transunits);
        LogPrint.println ("Write to translated xliff", TRANSLATEDFILE);
        doc.storeAs (new File(TRANSLATEDFILE));
        return 0;
    }

    /**
     * Turns one database hit into alt-trans elements under transunit, one for each target
     * hashtable. i and transunits let a multi-segment entry be compared with the units that
     * follow. The source and target hashtables are changed while building, and their SEGMENTFULL
     * values are put back before returning.
     */
    private void insertTranslation (int i, List transunits, String sourcesegment, String sourceformatstring, int sourceformatnum, Element transunit, String uniqueid, int levenqual, Hashtable hSource, Stack targetfoundresults, int repltype, boolean searchrepl) {
        String segmentfull = (String)hSource.get("SEGMENTFULL");
        String keepsourcesegmentfull = (String)hSource.get("SEGMENTFULL");
        String keeptargetsegmentfull = "";
        // Splits on opening seg tags and on closing tags of the form </seg> or </se>, so an entry
        // of n segments yields 2n pieces. Example: "<seg>A</seg><seg>B</seg>" splits into "", "A",
        // "", "B" (the trailing empty piece is dropped), so segnumber is 2.
        String[] segsourcefoundlist = segmentfull.split("<seg.*?>|</seg?>");
        int segnumber = segsourcefoundlist.length / 2;
        WkRepl replinst = REPLCLASS;

        if (DEBUGSWITCH >= 1) LogPrint.println ("insertTranslation: translate segnumber=" + segnumber + " (type=" + repltype + ")");
        // For replacement-class hits the stored source and targets are decoded and rebuilt by
        // replTrans against the real source, and the quality is recomputed. The originals are kept
        // under SEGMENTFULLREPL for the props and for the reset at the end.
        if (dorepl && searchrepl && repltype != 0) {
            if (DEBUGSWITCH >= 1) LogPrint.println ("insertTranslation: adapt repl class translations");
            String sourcereplfull = (String)hSource.get("SEGMENTFULL");
            sourcereplfull = sourcereplfull.replaceAll ("<seg>", "");
            sourcereplfull = sourcereplfull.replaceAll ("</seg>", "");
            hSource.put ("SEGMENTFULLREPL", sourcereplfull);
            // decode source...
            sourcereplfull = replinst.decodeTMXEntry (sourcereplfull);

            if (DEBUGSWITCH >= 1) LogPrint.println ("sourcereplfull=" + sourcereplfull);
            Iterator ittarget = targetfoundresults.iterator();
            Hashtable target;
            while (ittarget.hasNext()) {
                target = (Hashtable) ittarget.next();
                String keeptargetseg = (String)target.get("SEGMENTFULL");

                target.put ("SEGMENTFULLREPL", keeptargetseg);

                // decode keeptarget...
                keeptargetseg = replinst.decodeTMXEntry (keeptargetseg);
                if (DEBUGSWITCH >= 1) LogPrint.println ("keeptargetseg=" + keeptargetseg);

                // replTrans returns the adapted source at index 2 and the adapted target at index
                // 3. Each target is adapted against the same decoded source in sourcereplfull, but
                // the SEGMENTFULL of hSource and levenqual end up with the values from the last
                // target.
                List retList = replinst.replTrans (sourcesegment, sourcereplfull, keeptargetseg);
                String sourcetmx = (String) retList.get (2);
                String targettmx = (String) retList.get (3);

                target.put ("SEGMENTFULLREPL", target.get ("SEGMENTFULL"));
                hSource.put ("SEGMENTFULL", sourcetmx);
                target.put ("SEGMENTFULL", targettmx);

                // and recalc levenqual;
                levenqual = Leven.levenSimilarity (Text.normalizeString(sourcetmx), Text.normalizeString(sourcesegment));

                if (DEBUGSWITCH >= 1) {
                    LogPrint.println ("insertTranslation: adapted repl classed");
                    LogPrint.println ("sourcesegment=" + sourcesegment);
                    LogPrint.println ("source{segmentfullrepl}=" + hSource.get ("SEGMENTFULLREPL"));
                    LogPrint.println ("source{segmentfull}=" + hSource.get ("SEGMENTFULL"));
                    LogPrint.println ("target->{segmentfullrepl}=" + target.get ("SEGMENTFULLREPL"));
                    LogPrint.println ("target->{segmentfull}=" + target.get ("SEGMENTFULL"));
                    LogPrint.println ("New levenqual: " + levenqual);
                }
            }
        }

        // The database entry spans several segments, so it is compared with this unit's source
        // plus the sources of the next segnumber-1 units.
        if (segnumber > 1 ){
            String compoundsegment = "";

            // If there are not enough following units the quality drops to 0, which passes the
            // threshold only when SIMILARITY is 0 or below. Example: with segnumber 3 and i 8 in
            // 10 units, 8+3 exceeds 10.
            if (i + segnumber <= transunits.size()){
                compoundsegment = sourcesegment;

                for (int iseg = i+1; iseg < (i + segnumber) && iseg < transunits.size(); iseg++) {
                    Element nexttransunit = (Element) transunits.get (iseg);
                    Element nextSource = nexttransunit.getChild("source");
                    if (nextSource != null) {
                        String nextsourcesegment = DOMUtil.node2string (nextSource);
                        // Following sources are appended as serialized nodes; their opening source
                        // tags and format tags are removed below, before the comparison.
                        compoundsegment = compoundsegment + nextsourcesegment;
                    }
                }
                // compare the compound segment with the multi-segment database source
                String keepsourcewithseg = (String)hSource.get("SEGMENTFULL");
                String sourcetmp = keepsourcewithseg;
                sourcetmp = sourcetmp.replaceAll ("<seg>", ""); //delete <seg>
                sourcetmp = sourcetmp.replaceAll ("</seg>","");//delete </seg>

                compoundsegment = compoundsegment.replaceAll ("<source.*?>", ""); //delete <source>
                // Removes the format tags so that only text is compared, the same way
                // sourcesegment was prepared.
                compoundsegment = WkTmxDb.removeTMXFormatTags (compoundsegment);

                sourcetmp = Text.normalizeString (sourcetmp);
                compoundsegment = Text.normalizeString (compoundsegment);
                //calcolo l'operatore di distanza Leven
                int mulitlevenqual = Leven.levenSimilarity (sourcetmp, compoundsegment);
                // The compound score replaces the quality that the database reported for this hit.
                levenqual = mulitlevenqual ;
                // Segment markers and opening seg tags are removed; the closing tags remain until
                // the threshold block strips them.
                keepsourcewithseg = keepsourcewithseg.replaceAll ("<mrk mtype=\"seg\" \\/>", "");
                keepsourcewithseg = keepsourcewithseg.replaceAll ("<seg>", ""); //delete <seg>
                hSource.put ("SEGMENTFULL",keepsourcewithseg);
            }else{
                levenqual = 0;
            }
        }

        // All remaining work, including the alt-trans output, happens only for hits at or above
        // the threshold.
        if (SIMILARITY <= levenqual) {
            // togliero il segment
            String sourcetmp = (String)hSource.get("SEGMENTFULL");
            sourcetmp = sourcetmp.replaceAll ("<seg>", ""); //delete <seg>
            sourcetmp = sourcetmp.replaceAll ("</seg>",""); //delete </seg>
            hSource.put ("SEGMENTFULL", sourcetmp);

            //creo il vector degli alternative target(alt-trans) se sono molti
            Iterator itTargetfoundresults = targetfoundresults.iterator();
            Hashtable target;

            // Each target hashtable of the hit becomes its own alt-trans element.
            while (itTargetfoundresults.hasNext()) {
                target = (Hashtable) itTargetfoundresults.next();
                String targetlanguage = (String)target.get("LANGUAGE");
                Element match = new Element("alt-trans");
                match.setAttribute ("space", "preserve", Namespace.XML_NAMESPACE);
                Element tmpropgroup = new Element("prop-group");
                Element tmsource = new Element("source");
                Element tmtarget = new Element("target");
                tmtarget.setAttribute ("lang", targetlanguage, Namespace.XML_NAMESPACE);
                tmsource.setAttribute ("lang", SOURCELANGUAGE, Namespace.XML_NAMESPACE);

                // The original target SEGMENTFULL is kept so it can be put back once this
                // alt-trans is built, leaving the hashtable as it came in.
                String keeptargetseg = (String)target.get("SEGMENTFULL");
                keeptargetsegmentfull = (String)target.get("SEGMENTFULL");
                // In this copy, closing seg tags become segment markers for the replacement and
                // output steps; the hashtable itself gets a tag-free version, which the format
                // comparison reads.
                keeptargetseg = keeptargetseg.replaceAll ("</seg>", "<mrk mtype=\"seg\" />");
                String targettmp = (String)target.get("SEGMENTFULL");
                targettmp = targettmp.replaceAll ("<seg>", ""); //delete <seg>
                targettmp = targettmp.replaceAll ("</seg>",""); //delete </seg>
                target.put("SEGMENTFULL", targettmp);

                String sourcesegmentfull = (String)hSource.get("SEGMENTFULL");
                String targetsegmentfull = keeptargetseg;
                targetsegmentfull = targetsegmentfull.replaceAll ("<seg>", "");

                List retTargetformat = WkTmxDb.getTMXFormatTags ((String)target.get("SEGMENTFULL"));
                String targetformatstring = (String) retTargetformat.get (0);
                List targetformat = (List) retTargetformat.get (1);

                // Format difference is 0 when the tag-only strings match fully. Otherwise it is
                // 100 minus their similarity, multiplied by the gap in tag counts and divided by
                // 100. Example: similarity 70 with tag counts 4 and 1 gives 30, then 30*3/100 = 0
                // by integer division, before the final KdTree.max with 1.
                int formatlevenqual = Leven.levenSimilarity (targetformatstring, sourceformatstring);
                int formatlevendifference = 0;
                if (formatlevenqual < 100) {
                    int targetformatnum = targetformat.size();
                    // begin value for format-diff

                    formatlevendifference = 100 - formatlevenqual;
                    int formdiffnum = KdTree.max (1, Math.abs (targetformatnum - sourceformatnum));
                    formatlevendifference = formatlevendifference * formdiffnum / 100;
                    formatlevendifference = KdTree.max (formatlevendifference, 1);
                }

                // cambio source e target secondo i calcoli sulle repl classes
                if (dorepl && searchrepl && replinst != null && repltype == 0) {
                    if (levenqual < 100) {
                        // redo the markup operation for complete SEGMENTFULL strings.
                        List retList = replinst.replTrans (sourcesegment, sourcesegmentfull, targetsegmentfull);
                        // replTrans returns, at indexes 0 to 3, the class count, the replaced
                        // source segment, the adapted source and the adapted target.
                        int replclassesfound = ((Integer)retList.get (0)).intValue();
                        String sourcesegmentrepl = (String) retList.get (1);
                        String sourcerepl = (String) retList.get (2);
                        String targetrepl = (String) retList.get (3);

                        if (replclassesfound != 0 && !sourcerepl.equals (sourcesegmentfull)) {
                            String srcrepl = WkTmxDb.removeTMXFormatTags (sourcerepl);
                            int newlevenqual = Leven.levenSimilarity(Text.normalizeString (srcrepl), Text.normalizeString (sourcesegment));

                            // On improvement, the old quality and the original strings are stored
                            // as props ahead of format-diff. levenqual, sourcesegment and hSource
                            // are not reset for each target, so the improved values carry into the
                            // remaining targets of this hit.
                            if (newlevenqual > levenqual) {
                                targetsegmentfull = targetsegmentfull.replaceAll ("<mrk mtype=\"seg\" \\/>", "");
                                // add match quality value before adjusting
                                Element tmprop = new Element ("prop");
                                tmprop.setAttribute ("prop-type", "before-repl-match-quality");
                                tmprop.setText (Integer.toString (levenqual));
                                tmpropgroup.addContent (tmprop);
                                // now save the origina segment
                                tmprop = new Element ("prop");
                                tmprop.setAttribute ("prop-type", "sourcetmxrepl");
                                tmprop.setText (sourcesegmentfull);
                                tmpropgroup.addContent (tmprop);

                                tmprop = new Element ("prop");
                                tmprop.setAttribute ("prop-type", "targettmxrepl");
                                tmprop.setText (targetsegmentfull);
                                tmpropgroup.addContent (tmprop);

                                levenqual = newlevenqual;
                                sourcesegment = sourcesegmentrepl;

                                hSource.put ("SEGMENTFULL",sourcerepl);
                                target.put ("SEGMENTFULL",targetrepl);
                            }
                        }
                    }
                }
                // SEGMENTFULLREPL is present after the adaptation at the top of this method. In
                // that case the alt-trans gets a ReplClassMatch prop and the unadapted strings,
                // and the target must hold SEGMENTFULLREPL too.
                String sourcesegmentfullrepl = (String)hSource.get("SEGMENTFULLREPL");
                if (sourcesegmentfullrepl != null && !sourcesegmentfullrepl.equals ("")) {
                    sourcesegmentfullrepl = sourcesegmentfullrepl.replaceAll ("<seg>", "");
                    sourcesegmentfullrepl = sourcesegmentfullrepl.replaceAll ("</seg>","");
                    hSource.put("SEGMENTFULLREPL", sourcesegmentfullrepl);

                    String targetsegmentfullrepl = (String)target.get ("SEGMENTFULLREPL");
                    targetsegmentfullrepl = targetsegmentfullrepl.replaceAll ("<seg>", "");
                    targetsegmentfullrepl = targetsegmentfullrepl.replaceAll ("</seg>","");
                    target.put("SEGMENTFULLREPL", targetsegmentfullrepl);

                    // Add original target and source string as additional attributes
                    Element tmprop = new Element("prop");
                    tmprop.setAttribute ("prop-type", "ReplClassMatch");
                    tmpropgroup.addContent(tmprop);
                    tmprop = new Element("prop");
                    tmprop.setAttribute ("prop-type", "sourcetmxrepl");
                    tmprop.setText(sourcesegmentfullrepl);
                    tmpropgroup.addContent(tmprop);
                    tmprop = new Element("prop");
                    tmprop.setAttribute ("prop-type", "targettmxrepl");
                    tmprop.setText(targetsegmentfullrepl);
                    tmpropgroup.addContent(tmprop);
                }

                // The language, quality and format-diff written here are the keys that
                // MatchQualityComp sorts on.
                match.setAttribute ("lang", targetlanguage, Namespace.XML_NAMESPACE);
                match.setAttribute ("match-quality", Integer.toString(levenqual));

                Element tmprop;

                // begin to write the value
                tmprop = new Element("prop");
                tmprop.setAttribute("prop-type", "format-diff");
                tmprop.addContent (Integer.toString(formatlevendifference));
                tmpropgroup.addContent(tmprop);

                tmprop = new Element("prop");
                tmprop.setAttribute ("prop-type", "entryid");
                // Records the unique id that the search returned for this entry.
                tmprop.addContent (uniqueid);
                tmpropgroup.addContent(tmprop);

                match.setAttribute("tool", "TM Search");

                tmprop = new Element("prop");
                tmprop.setAttribute ("prop-type", "segnum");
                // Number of segments in the database entry; it is greater than 1 for multi-segment
                // matches.
                tmprop.addContent (Integer.toString(segnumber));
                tmpropgroup.addContent (tmprop);


                // origin takes the DBNAME value of the source hashtable.
                match.setAttribute ("origin",(String)hSource.get("DBNAME"));

                segmentfull = (String)target.get("SEGMENTFULL");
                // Target text is split at segment markers, and empty pieces are skipped. When
                // there are more than two pieces, each non-empty piece is followed by a segend
                // mrk. Example: AMBMC, with M the marker, gives three pieces and three segend
                // markers, while AMBM splits into two and gets none.
                String[] targetsegs = segmentfull.split ("<mrk mtype=\"seg\" \\/>");
                int tlen = targetsegs.length;
                for (int z = 0; z < tlen; z++) {
                    String tseg = targetsegs [ z ];
                    if (!tseg.equals ("")) {
                        // Each piece is parsed into nodes and passed through doc.tmxElem2Xliff
                        // before it is added to the target element.
                        List targetlist = doc.string2nodelist (tseg);
                        targetlist = doc.tmxElem2Xliff (targetlist);
                        tmtarget.addContent (targetlist);
                        if (tlen > 2) {
                            Element segelem = new Element ("mrk");
                            segelem.setAttribute ("mtype", "segend");
                            tmtarget.addContent (segelem);
                        }
                    }
                }
                segmentfull = (String)hSource.get("SEGMENTFULL");
                // The source side is split and marked the same way as the target side.
                String[] sourcesegs = segmentfull.split ("<mrk mtype=\"seg\" \\/>");
                int slen = sourcesegs.length;
                for (int z = 0; z < slen; z++) {
                    String sseg = sourcesegs [ z ];
                    if (!sseg.equals ("")) {
                        List sourcelist = doc.string2nodelist (sseg);
                        sourcelist = doc.tmxElem2Xliff (sourcelist);
                        tmsource.addContent (sourcelist);
                        if (slen > 2) {
                            Element segelem = new Element("mrk");
                            segelem.setAttribute ("mtype", "segend");
                            tmsource.addContent (segelem);
                        }
                    }
                }
                // Children are added in the order source, target, prop-group.
                match.addContent (tmsource);
                match.addContent (tmtarget);
                match.addContent (tmpropgroup);
                transunit.addContent (match);
                // Restores the target text saved before this iteration changed it.
                target.put("SEGMENTFULL", keeptargetsegmentfull);
            }
            // Restores the source text read on entry, undoing the seg stripping, the compound
            // rewrite and any replacement adaptation.
            hSource.put("SEGMENTFULL", keepsourcesegmentfull);
        }

        // For replacement-class hits, the values saved under SEGMENTFULLREPL before adaptation
        // become SEGMENTFULL again; for the source this is the text without seg tags.
        if (dorepl && searchrepl && repltype != 0) {
            // reset transunits back to original
            hSource.put ("SEGMENTFULL", hSource.get ("SEGMENTFULLREPL"));
            Iterator ittarget = targetfoundresults.iterator();
            Hashtable target;
            while (ittarget.hasNext()) {
                target = (Hashtable) ittarget.next();
                target.put ("SEGMENTFULL", target.get ("SEGMENTFULLREPL"));
            }
        }
    }

    /**
     * Same flow as translate, but the searches use newsearchentryfuzzy, which also receives the
     * replacement helper and matchMaximum.
     */
    public int newtranslate (String srcLan, String trgLan, WkTmxDb db, int similarity, boolean searchrepl, int matchMaximum) throws EMXException {
        SOURCELANGUAGE = srcLan;
        TARGETLANGUAGE = trgLan;
        DATABASE = db;
        SIMILARITY = similarity;

        SOURCELANGUAGE = WkTmxDb.normaliseLanguageCode (SOURCELANGUAGE);
        if (dorepl && searchrepl) REPLCLASS = new WkRepl (SOURCELANGUAGE, TARGETLANGUAGE);
        WkRepl replinst = REPLCLASS;
        String tbxfile = EMXProperties.getInstance().getEMXProperty ("replacement.class.file");
        if (dorepl && searchrepl && tbxfile != null && !tbxfile.equals ("")) {
            int num = replinst.readReplClasses (tbxfile, false);
            if (num == 0) { replinst = null; REPLCLASS = null; }
        } else {
            replinst = null; REPLCLASS = null;
        }

        // Search translations for every trans-unit
        LogPrint.println ("Starting search translations");
        List fileList = doc.getFileElementList();
        Element fileElem = (Element) fileList.get(0);
        addHistory (fileElem, trgLan);
        List transunits = doc.getTransUnitElementList();
        String searchSource;
        WkTmxDb tmxdb = DATABASE;

        int i;
        for (i = 0; i < transunits.size(); i++) {
            Element transunit = (Element) transunits.get(i);
            Element source = transunit.getChild("source");
            if (DEBUGSWITCH >= 1) LogPrint.println ("translate Number of child nodes: " + (1));
            if (source != null) {
                String sourcesegment = DOMUtil.node2string (source);
                sourcesegment = sourcesegment.replaceAll ("<source.*?>", ""); //delete <source>
                sourcesegment = sourcesegment.replaceAll ("</source.*?>", ""); //delete </source> (if more than one line)
                String sourceformatstring = sourcesegment;
                if (DEBUGSWITCH >= 1) LogPrint.println ("Old: \"" + sourcesegment + "\"");
                sourcesegment = WkTmxDb.removeTMXFormatTags (sourcesegment);
                if (DEBUGSWITCH >= 1) LogPrint.println ("New: \"" + sourcesegment + "\"");

                // Count the words in the segment and attach it to trans-unit as metadata
                Element countgroup = new Element ("count-group");
                countgroup.setAttribute("name", "ARAYA_COUNT");
                Element count = new Element ("count");
                count.setAttribute ("count-type", "new");
                count.setAttribute ("unit", "word");
                countgroup.addContent (count);

                String[] sourcesegmentwordlist = sourcesegment.split("[ ,:\\.\\?\\!]+");
                int wordnum = 0;
                String word;

                for (int n=0; n<sourcesegmentwordlist.length; n++) {
                    word = sourcesegmentwordlist[n];
                    if (!word.equals ("")) {

                        if (!isWordNumber (word)) {
                            wordnum++;
                        }
                    }
                }

                count.addContent (Integer.toString (wordnum));
                transunit.addContent (countgroup);

                searchSource = Text.normalizeString (sourcesegment);
                searchSource = "<seg>" + searchSource + "</seg>";

                // matchMaximum is passed through unchanged here; only multisearchentryfuzzy turns
                // -1 into a property value.
                Stack result = tmxdb.newsearchentryfuzzy (searchSource, SOURCELANGUAGE, TARGETLANGUAGE, SIMILARITY,0,replinst,matchMaximum);
                if (DEBUGSWITCH >= 1) LogPrint.println ("translate (after searchentryfuzzy): " + result.size());

                List retSourceformat = WkTmxDb.getTMXFormatTags (sourceformatstring);
                sourceformatstring = (String) retSourceformat.get (0);
                List sourceformat = (List) retSourceformat.get (1);
                int sourceformatnum = sourceformat.size();

                Iterator itResult = result.iterator();
                List list;
                Hashtable hSource;
                Stack targetfoundresults;
                int levenqual = 0;
                String uniqueid = "";
                while (itResult.hasNext()) {
                    list = (List)itResult.next();
                    uniqueid = (String) list.get (0);
                    levenqual = ((Integer)list.get (1)).intValue();
                    hSource = (Hashtable) list.get (2);
                    targetfoundresults = (Stack) list.get (3);
                    insertTranslation (i, transunits, sourcesegment, sourceformatstring, sourceformatnum, transunit, uniqueid, levenqual, hSource, targetfoundresults, 0, searchrepl);
                }
                if (DEBUGSWITCH >= 1) {
                    LogPrint.println ("translate (before replacmentclasses)");
                }
                int sourcereplnum = 0;
                String sourcesegmentrepl = null;
                Stack resultrepl = new Stack();
                if (dorepl && searchrepl && replinst != null) {
                    List resultList = replinst.markup (sourcesegment, 0);
                    sourcereplnum = ((Integer) resultList.get (0)).intValue();
                    sourcesegmentrepl = ((String) resultList.get (2));
                    if (DEBUGSWITCH >= 1) {
                        LogPrint.println ("New Repl Class Search (" + sourcereplnum + "): \"" + sourcesegmentrepl + "\"");
                    }
                    if (sourcereplnum > 0) {
                        sourcesegmentrepl = sourcesegmentrepl.replaceAll ("--(.+?)--.+?--.*?--", "$1");
                        searchSource = Text.normalizeString (sourcesegmentrepl);
                        searchSource = "<seg>" + searchSource + "</seg>";
                        // The replacement pass uses the same matchMaximum as the plain pass.
                        resultrepl = tmxdb.newsearchentryfuzzy (searchSource, SOURCELANGUAGE, TARGETLANGUAGE, SIMILARITY,sourcereplnum,replinst,matchMaximum);
                        if (DEBUGSWITCH >= 1) LogPrint.println ("Repl Class Search Result: " + resultrepl.size());
                        itResult = resultrepl.iterator();
                        while (itResult.hasNext()) {
                            list = (List)itResult.next();
                            uniqueid = (String) list.get (0);
                            levenqual = ((Integer)list.get (1)).intValue();
                            hSource = (Hashtable) list.get (2);
                            targetfoundresults = (Stack) list.get (3);
                            insertTranslation (i, transunits, sourcesegment, sourceformatstring, sourceformatnum, transunit, uniqueid, levenqual, hSource, targetfoundresults, 1, searchrepl);
                        }
                    }
                }
            }
        }

        LogPrint.println ("Sorting match quality", TRANSLATEDFILE);
        sortMatchQuality (transunits);
        LogPrint.println ("Write to translated xliff", TRANSLATEDFILE);
        doc.storeAs (new File (TRANSLATEDFILE));
        return 0;
    }

    /**
     * Adds result a to union unless an entry with the same source SEGMENTFULL and the same
     * first-target SEGMENTFULL is already there. Only the first target is compared, so each result
     * needs at least one target. Quality and id are ignored, so the entry already in union wins.
     */
    private Stack unite (Stack union, Stack a) {
        boolean found = false;

        Hashtable aSource, uSource;
        Stack aTargetfoundresults, uTargetfoundresults;
        String as, us, at, ut;
        aSource = (Hashtable)a.get (2);
        aTargetfoundresults = (Stack) a.get (3);
        as = (String)aSource.get ("SEGMENTFULL");
        Hashtable aTarget = (Hashtable) aTargetfoundresults.get (0);
        at = (String)aTarget.get ("SEGMENTFULL");

        Iterator u_it = union.iterator ();

        while (u_it.hasNext ()) {
            Stack u_result = (Stack) u_it.next ();
            uSource = (Hashtable) u_result.get (2);
            uTargetfoundresults = (Stack) u_result.get (3);
            us = (String)uSource.get ("SEGMENTFULL");
            Hashtable uTarget = (Hashtable) uTargetfoundresults.get (0);
            ut = (String)uTarget.get ("SEGMENTFULL");
            if (us.equals (as) && ut.equals (at)) {
                found = true;
                break;
            }
        }
        if (!found) {
            union.add (a);
        }
        return union;
    }

    /**
     * Merges several result stacks into one without duplicates. The first stack becomes the base
     * and is extended in place, and it is removed from list, so the caller's list loses its first
     * element.
     */
    private Stack union (Stack list) {
        Stack union;

        // An empty list yields a new empty stack.
        if (list.size () == 0) return (new Stack());

        union = (Stack) list.get (0);
        list.remove (0);

        Iterator itb = list.iterator ();
        while (itb.hasNext ()) {
            Stack results = (Stack) itb.next ();
            Iterator results_it = results.iterator ();
            while (results_it.hasNext ()) {
                Stack result = (Stack) results_it.next ();
                union = unite (union, result);
            }
        }
        return union;
    }

    /**
     * Inserts match into results, which is kept in descending quality order, then trims the stack
     * to matchMaximum. The match goes before the first entry whose quality is less than or equal
     * to its own. Example: qualities 90 and 80 with a maximum of 2 and a new 85 give 90, 85, 80,
     * and then the entry at index 2 is removed.
     */
    private void addMatchResult (Stack results, Stack match, int matchMaximum) {
        Iterator it = results.iterator ();
        int levenqual = ( (Integer) match.get (1)).intValue ();

        int index = 0;
        while (it.hasNext ()) {
            Stack existMatch = (Stack) it.next ();
            int existLevenqual = ( (Integer) existMatch.get (1)).intValue ();
            if (levenqual >= existLevenqual) {
                break;
            }
            index++;
        }
        results.add (index, match);
        // matchMaximum must be positive here, and the caller skips this method when it is 0.
        // Removing one entry per insert keeps the size at the maximum.
        if (results.size () > matchMaximum) {
            results.remove (matchMaximum);
        }

        return;
    }

    /**
     * Searches every database in DATABASEs with the same arguments and combines the hits.
     */
    private Stack multisearchentryfuzzy (String searchsegment, String sourcelanguage, String targetlanguage, int percent,int replclasses, WkRepl replinst, int matchMaximum) throws EMXException {

        // -1 means the limit is read from the match.tm.maximum property.
        if (matchMaximum == -1) {
            matchMaximum = Integer.parseInt (EMXProperties.getInstance().getEMXProperty("match.tm.maximum"));
        }

        Stack result = null;
        Stack resultlist = new Stack ();

        for (int i = 0; i < DATABASEs.length; i++) {
            WkTmxDb tmxdb = DATABASEs [ i ];
            result = tmxdb.newsearchentryfuzzy (searchsegment, sourcelanguage, targetlanguage, percent,replclasses,replinst,matchMaximum);
            if (result.size() > 0) {
                resultlist.add (result);
            }
        }

        // A single database with hits returns its stack as it is. Hits from several databases are
        // merged and deduplicated, then re-ordered by quality and capped unless matchMaximum is 0.
        // With no hits the empty result of the last database is returned, or null when the array
        // is empty.
        if (resultlist.size() == 1) {
            result = (Stack) resultlist.get (0);
        } else if (resultlist.size() > 1) {
            result = union (resultlist);

            if (matchMaximum != 0) {
                Stack newresult = new Stack ();
                Iterator it = result.iterator ();
                while (it.hasNext ()) {
                    addMatchResult (newresult, (Stack) it.next (), matchMaximum);
                }
                result = newresult;
            }
        }
        return (result);
    }

    /**
     * Counts each character above U+00FF as one word, except the listed punctuation and U+4ECB,
     * and counts the remaining characters with europeanCount. The excepted characters are all
     * delimiters in europeanCount, so they only separate words. Example: "ab " plus two characters
     * above U+00FF gives 1 + 2 = 3.
     */
    private int chineseCount (String str) {
        StringBuffer european = new StringBuffer ();
        int chineseCount = 0;
        char[] chars = str.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            char chr = chars[i];

            if ( (chr > 0x00FF) &&
                 (chr != 0x00A0) && /*Keep NO-BREAK SPACE */
                 (chr != 0x3001) && /*Keep IDEOGRAPHIC COMMA */
                 (chr != 0x3002) && /*Keep IDEOGRAPHIC FULL STOP */
                 (chr != 0xFF1A) && /*Keep FULL WIDTH COLON */
                 (chr != 0xFF01) && /*Keep FULL WIDTH EXCLAMATION MARK */
                 (chr != 0xFF1F) && /*Keep FULL WIDTH QUESTION MARK */
                 (chr != 0x4ECB) //Keep U+4ECB
                 ) {
                chineseCount++;
            } else {
                european.append (chr);
            }
        }

        int euroCount = europeanCount (european.toString ());
        return euroCount + chineseCount;
    }

    /**
     * Tokens come from whitespace, parentheses, question marks and the same wide punctuation. A
     * token found as a substring of ".,-/<>" (such as "." or ",-"), or accepted by
     * StringUtil.isFormatNumber, is skipped. Any other token is split on those characters and each
     * piece counts. Example: "e-mail (x/y)" yields e-mail and x/y, counted as 2 + 2 = 4 when
     * isFormatNumber is false for both.
     */
    private int europeanCount (String source) {
        int wordnum = 0;
        StringTokenizer tok = new StringTokenizer (source, " \t\r\n()?\u00A0\u3001\u3002\uFF1A\uFF01\uFF1F\u4ECB");

        String charsInNumber = ".,-/<>";

        while (tok.hasMoreTokens ()) {
            String str = tok.nextToken ();
            if (charsInNumber.indexOf (str) < 0 && !StringUtil.isFormatNumber (str)) {
                StringTokenizer tok2 = new StringTokenizer (str, charsInNumber);
                while (tok2.hasMoreTokens ()) {
                    str = tok2.nextToken ();
                    wordnum++;
                }
            }
        }

        return wordnum;
    }

    /**
     * Chooses the counting rule by language code prefix. Only codes starting with lowercase "zh-"
     * use the per-character count, so a bare "zh" is counted as European.
     */
    private int wordCount (String str, String lang) {
        if (lang.startsWith ("zh-")) {
            return chineseCount (str);
        }

        return europeanCount (str);
    }


    /**
     * Same flow as newtranslate, but every search goes to all databases in dbs through
     * multisearchentryfuzzy, and words are counted with wordCount instead of the punctuation
     * split.
     */
    public int multipleDBtranslate (String srcLan, String trgLan, WkTmxDb dbs[], int similarity, boolean searchrepl, int matchMaximum) throws EMXException {

        SOURCELANGUAGE = srcLan;
        TARGETLANGUAGE = trgLan;
        DATABASEs = dbs;

        SIMILARITY = similarity;

        SOURCELANGUAGE = WkTmxDb.normaliseLanguageCode (SOURCELANGUAGE);
        if (dorepl && searchrepl) REPLCLASS = new WkRepl (SOURCELANGUAGE, TARGETLANGUAGE);
        WkRepl replinst = REPLCLASS;
        String tbxfile = EMXProperties.getInstance().getEMXProperty ("replacement.class.file");
        if (dorepl && searchrepl && tbxfile != null && !tbxfile.equals ("")) {
            int num = replinst.readReplClasses (tbxfile, false);
            if (num == 0) { replinst = null; REPLCLASS = null; }
        } else {
            replinst = null; REPLCLASS = null;
        }

        // Search translations for every trans-unit
        LogPrint.println ("Starting search translations");
        List fileList = doc.getFileElementList();
        Element fileElem = (Element) fileList.get (0);
        addHistory (fileElem,trgLan);
        List transunits = doc.getTransUnitElementList();
        String searchSource;

        int i;
        for (i = 0; i < transunits.size(); i++) {
            Element transunit = (Element) transunits.get(i);
            Element source = transunit.getChild ("source");
            if (DEBUGSWITCH >= 1) LogPrint.println ("translate Number of child nodes: " + (1));
            if (source != null) {
                String sourcesegment = DOMUtil.node2string (source);
                sourcesegment = sourcesegment.replaceAll ("<source.*?>", ""); //delete <source>
                sourcesegment = sourcesegment.replaceAll ("</source.*?>", ""); //delete </source> (if more than one line)

                String sourceformatstring = sourcesegment;
                if (DEBUGSWITCH >= 1) LogPrint.println ("Old: \"" + sourcesegment + "\"");
                sourcesegment = WkTmxDb.removeTMXFormatTags (sourcesegment);
                if (DEBUGSWITCH >= 1) LogPrint.println ("New: \"" + sourcesegment + "\"");

                // Count the words in the segment and attach it to trans-unit as metadata
                Element countgroup = new Element ("count-group");
                countgroup.setAttribute ("name", "ARAYA_COUNT");

                Element count = new Element ("count");
                count.setAttribute ("count-type", "new");
                count.setAttribute ("unit", "word");
                countgroup.addContent (count);
                // wordCount receives the normalised source code, so the Chinese rule depends on
                // the normalised form starting with zh-.
                count.addContent (Integer.toString (wordCount (sourcesegment,SOURCELANGUAGE)));
                transunit.addContent (countgroup);

                searchSource = Text.normalizeString (sourcesegment);
                searchSource = "<seg>" + searchSource + "</seg>";
                // A matchMaximum of -1 is resolved from properties inside multisearchentryfuzzy.
                Stack result = multisearchentryfuzzy (searchSource, SOURCELANGUAGE, TARGETLANGUAGE, SIMILARITY,0, replinst, matchMaximum);
                if (DEBUGSWITCH >= 1) LogPrint.println ("translate (after searchentryfuzzy): " + result.size());

                List retSourceformat = WkTmxDb.getTMXFormatTags (sourceformatstring);
                sourceformatstring = (String) retSourceformat.get (0);
                List sourceformat = (List) retSourceformat.get (1);
                int sourceformatnum = sourceformat.size();

                Iterator itResult = result.iterator();
                List list;
                Hashtable hSource;
                Stack targetfoundresults;
                int levenqual = 0;
                String uniqueid = "";
                while (itResult.hasNext()) {
                    list = (List)itResult.next();
                    uniqueid = (String) list.get (0);
                    levenqual = ((Integer)list.get (1)).intValue();
                    hSource = (Hashtable) list.get (2);
                    targetfoundresults = (Stack) list.get (3);
                    insertTranslation (i,transunits,sourcesegment,sourceformatstring, sourceformatnum, transunit,uniqueid,levenqual,hSource,targetfoundresults,0,searchrepl);
                }
                if (DEBUGSWITCH >= 1) LogPrint.println ("translate (before replacmentclasses)");
                int sourcereplnum = 0;
                String sourcesegmentrepl = null;
                Stack resultrepl = new Stack();
                if (dorepl && searchrepl && replinst != null) {
                    List resultList = replinst.markup (sourcesegment, 0);
                    sourcereplnum = ((Integer) resultList.get (0)).intValue();
                    sourcesegmentrepl = ((String) resultList.get (2));
                    if (DEBUGSWITCH >= 1) LogPrint.println ("New Repl Class Search (" + sourcereplnum + "): \"" + sourcesegmentrepl + "\"");
                    if (sourcereplnum > 0) {
                        sourcesegmentrepl = sourcesegmentrepl.replaceAll ("--(.+?)--.+?--.*?--", "$1");
                        searchSource = Text.normalizeString (sourcesegmentrepl);
                        searchSource = "<seg>" + searchSource + "</seg>";
                        // The replacement-class search runs across all databases with the class
                        // count from markup.
                        resultrepl = multisearchentryfuzzy (searchSource, SOURCELANGUAGE, TARGETLANGUAGE, SIMILARITY,sourcereplnum, replinst, matchMaximum);
                        if (DEBUGSWITCH >= 1) LogPrint.println ("Repl Class Search Result: " + resultrepl.size());
                        itResult = resultrepl.iterator();
                        while (itResult.hasNext()) {
                            list = (List)itResult.next();
                            uniqueid = (String) list.get (0);
                            levenqual = ((Integer)list.get (1)).intValue();
                            hSource = (Hashtable) list.get (2);
                            targetfoundresults = (Stack) list.get (3);
                            insertTranslation (i,transunits,sourcesegment,sourceformatstring,sourceformatnum,transunit,uniqueid,levenqual,hSource,targetfoundresults,1,searchrepl);
                        }
                    }
                }
            }
        }

        LogPrint.println ("Sorting match quality", TRANSLATEDFILE);
        sortMatchQuality (transunits);
        LogPrint.println ("Write to translated xliff", TRANSLATEDFILE);
        doc.storeAs (new File(TRANSLATEDFILE));

        return 0;
    }

}
