package com.fentanix.wkalign;

import com.fentanix.alignment.Segment;
import com.fentanix.eaglememex.util.LogPrint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for finding anchor segments (numbers, acronyms, enumerations
 * and translations) shared by source and target texts before alignment.
 */
public class textalign {

    Segment srcSegs[];
    Segment tgtSegs[];
    int[] paSourceLineNumbers;
    int[] paTargetLineNumbers;
    Logger logger;
    Map preferences;

    HashMap acronyms = null;
    HashMap enumerations = null;
    HashMap translations = null;
    HashMap translationssource = null;
    HashMap translationstarget = null;
    String sourceLang;
    String targetLang;
    int sourceAnchorCount[];
    int targetAnchorCount[];
    int[] iFinalSourceAnchors;
    int[] iFinalTargetAnchors;
    /**
     * Inits a text file align object with source and target segments.
     * Additionally it needs the anchor line numbers of source and target plus
     * a logger and the program preferences.
     * @param srcSegs list of source segments
     * @param tgtSegs list of target segments
     * @param paSourceLineNumbers
     * @param paTargetLineNumbers
     * @param logger logger to pass on
     * @param preferences program preferences
     */
    public textalign(Segment srcSegs[],Segment tgtSegs[], int[] paSourceLineNumbers, int[] paTargetLineNumbers
            , Logger logger, Map preferences) {
        this.srcSegs = srcSegs;
        this.tgtSegs = tgtSegs;
        this.paSourceLineNumbers = paSourceLineNumbers;
        this.paTargetLineNumbers = paTargetLineNumbers;
        this.logger  = logger;
        this.preferences = preferences;
        sourceLang = (String)preferences.get("sourceLang");
        targetLang = (String)preferences.get("targetLang");
        saveAcronymsAndEnumerations();
    }
    /**
     * Reads the lookup maps from the preferences. A missing map stays null, and the checks below
     * then treat it as having no entries.
     */
    boolean saveAcronymsAndEnumerations() {
        acronyms = (HashMap)preferences.get("acronyms");
        enumerations = (HashMap)preferences.get("enumerations");
        translations = (HashMap)preferences.get("translations");
        translationssource = (HashMap)preferences.get("translationssource");
        translationstarget = (HashMap)preferences.get("translationstarget");
        return true;
    }
    /**
     * Collects the words of a segment that are acronyms or enumerations, or that appear in the
     * translation list for this side. It then adds every enumeration key found anywhere in the raw
     * segment text. Returns null when there are no words or when either the acronym map or the
     * enumeration map is missing. The result can hold the same key twice, once as a word and once
     * from the text scan.
     */
    List iCheckForAcronymsAndEnumerations(List words, String segment, boolean bSourceLanguage) {
        
        if (words.size() == 0) {
            return null;
        }
        if (acronyms == null) {
            return null;
        }
        if (enumerations == null) {
            return null;
        }
        ArrayList acrenum = new ArrayList();
        Iterator it = words.iterator();
        while(it.hasNext())
        {
           String word = (String) it.next();
           if (word == null) {
               continue;
           }
           // Check if an acronym
           if (acronyms.containsKey(word)) {
               acrenum.add(word);
               continue;
           }
           // Check if an enumeration
           if (enumerations.containsKey(word)) {
               acrenum.add(word);
               continue;
           }
           if (bSourceLanguage) {
                if (translationssource != null) {
                    if (translationssource.containsKey(word)) {
                        acrenum.add(word);
                        continue;
                    }
                }
           } else {
                if (translationstarget != null) {
                    if (translationstarget.containsKey(word)) {
                        acrenum.add(word);
                        continue;
                    }
                }
           }
        }
        // This uses a substring match, so a key such as "1." is also found inside a longer token.
        Set set = enumerations.entrySet();
		Iterator enumit = set.iterator();
		while(enumit.hasNext())
		{
			Map.Entry ent = (Map.Entry)enumit.next();
                        String key = (String)ent.getKey();
                        // Add enumerations contained in the segment text
                        if (segment.indexOf(key) > -1) {
                            acrenum.add(key);
                        }
                }
        return acrenum;
    }

    boolean bIsAcronym(String word) {
        return acronyms.containsKey(word);
    }
    boolean bIsEnumeration(String word) {
        return enumerations.containsKey(word);
    }
    /**
     * The result is null when the word has no translation or when no translations map was given.
     * The method also fails if the map itself is null.
     */
    String sTranslation(String word) {
        // Be careful also check if it's there with bIsAcronym or bIsEnumeration 
        return (String)translations.get(word);
    }
    // Test output methods
    // *************************************************
    /**
     * Helper method to write out anchor join information
    */

    public void WriteAnchorCounts(int iSourceStart, int iSourceEnd, int iTargetStart, int iTargetEnd, int iSourceLenAnchor, int iTargetLenAnchor) {

            Level level =  Level.FINEST;
            // Nothing to write if there are no anchors on source or target
            if (iSourceLenAnchor == 0 ) {
                return;
            }
            if (iTargetLenAnchor == 0 ) {
                return;
            }
            // *********************************************
            List sourcenumbers = null;
            List targetnumbers = null;
            List sourcewords = null;
            List targetwords = null;
            List sourcenonwords = null;
            List targetnonwords = null;
            int sourceanchorsum = 0;
            int targetanchorsum = 0;
            LogPrint.print2Pure("<br><table border=\"1\"><tr><th>#</th><th>Source #</th><th>Source " + iSourceLenAnchor + "</th><th>Sources Anchors</th>" +"<th>Target #</th><th>Target "+ iTargetLenAnchor +"</th><th>Target Anchors</th></tr>\n");
            int iOut = Math.max(iSourceLenAnchor, iTargetLenAnchor);
            for (int i = 0; i < iOut; i++) {
                    LogPrint.print2Pure("<tr align=\"center\"><td><b>" + (i + 1) + "</b></td>");
                    if (i < iSourceLenAnchor) {
                        int iCurrentLineNumber = iSourceStart + paSourceLineNumbers[i];
                        sourcenumbers = srcSegs[iCurrentLineNumber].getNumbers();
                        // The sum counts numbers only, not acronyms or enumerations.
                        sourceanchorsum += sourcenumbers.size();
                        sourcewords = srcSegs[iCurrentLineNumber].getWords();
                        sourcenonwords = srcSegs[iCurrentLineNumber].getNonWords();
                        List acrenum = iCheckForAcronymsAndEnumerations(sourcewords, srcSegs[iCurrentLineNumber].getSegmentString(), true);
                        int iNumbers = 0;
                        int iWords = 0;
                        int iNonWords = 0;
                        if (sourcenumbers != null)
                        {
                            iNumbers = sourcenumbers.size();
                        }
                        if (sourcewords != null) {
                            iWords = sourcewords.size();
                        }
                        if (sourcenonwords != null) {
                            iNonWords = sourcenonwords.size();
                        }
                        LogPrint.print2Pure("<td>" + iCurrentLineNumber + "</td>"
                            + "<td>" + iNumbers + " / " + iWords  + " / " + iNonWords + "</td>"
                        );
                        LogPrint.print2Pure("<td>");
                        if (sourcenumbers.size() != 0) {
                            for (int j = 0; j < sourcenumbers.size(); j++) {
                                LogPrint.print2Pure("\"" + (String)sourcenumbers.get(j) + "\" ");
                            }
                        } else {
                            LogPrint.print2Pure("-");
                        }
                        LogPrint.print2Pure("<br>");
                        if (acrenum != null) {
                            if (acrenum.size() != 0) {
                                for (int j = 0; j < acrenum.size(); j++) {
                                    LogPrint.print2Pure("\"" + (String)acrenum.get(j) + "\" ");
                                }
                            } else {
                                LogPrint.print2Pure(" -");
                            }
                        }
                        LogPrint.println2Pure("</td>");
                    } else {
                        LogPrint.println2Pure("<td> - </td><td> - </td><td> - </td>");
                    }
                    if (i < iTargetLenAnchor) {
                        int iCurrentLineNumber = iTargetStart + paTargetLineNumbers[i];
                        targetnumbers = tgtSegs[iCurrentLineNumber].getNumbers();
                        targetanchorsum += targetnumbers.size();
                        targetwords = tgtSegs[iCurrentLineNumber].getWords();
                        targetnonwords = tgtSegs[iCurrentLineNumber].getNonWords();
                        List acrenum = iCheckForAcronymsAndEnumerations(targetwords, tgtSegs[iCurrentLineNumber].getSegmentString(), false);
                        int iNumbers = 0;
                        int iWords = 0;
                        int iNonWords = 0;
                        if (targetnumbers != null) {
                            iNumbers = targetnumbers.size();
                        }
                        if (targetwords != null) {
                            iWords = targetwords.size();
                        }
                        if (targetnonwords != null) {
                            iNonWords = targetnonwords.size();
                        }
                        LogPrint.println2Pure("<td>" + iCurrentLineNumber + "</td>"
                            + "<td>" + iNumbers + " / " + iWords  + " / " + iNonWords + "</td>"
                        );
                        LogPrint.println2Pure("<td>");
                        if (targetnumbers.size() != 0) {
                            for (int j = 0; j < targetnumbers.size(); j++) {
                                LogPrint.print2Pure("\"" + (String)targetnumbers.get(j) + "\" ");
                            }
                        } else {
                            LogPrint.print2Pure("-");
                        }
                        LogPrint.print2Pure("<br>");
                        // Output enumerations and translations
                        if (acrenum != null) {
                            if (acrenum.size() != 0) {
                                for (int j = 0; j < acrenum.size(); j++) {
                                    LogPrint.print2Pure("\"" + (String)acrenum.get(j) + "\" ");
                                }
                            } else {
                                LogPrint.print2Pure(" -");
                            }
                        }
                        LogPrint.print2Pure("</td>");
                    } else {
                        LogPrint.print2Pure("<td> - </td><td> - </td><td> - </td>");
                    }
                    LogPrint.print2Pure("</tr>\n");
            }
            LogPrint.print2Pure("<tr align=\"center\"><td>Sums</td><td>" + sourceanchorsum + "</td><td>--</td><td>--</td><td>" + targetanchorsum + "</td><td>--</td><td>--</td></tr>\n");
            LogPrint.print2Pure("</table>\n");
    }

    /**
     * Counts the anchors shared by a source and a target segment,
     * writes the result out and checks the position plausibility.
     * @param iSource
     * @param iTarget
     * @param is
     * @param it
     * @param iSourceLenAnchor - for write out
     * @param iTargetLenAnchor - for write out
     * @return 
     */

    public int checkAnchors(int iSource, int iTarget, int is, int it, int iSourceLenAnchor, int iTargetLenAnchor) {
        Level level =  Level.FINE;
        int iIdentical = 0;
        String xFound = "";
        List sourcenumbers;
        List targetnumbers;
        // Copies, so the acronyms and enumerations added below stay out of the segments' own lists.
        sourcenumbers = new ArrayList(srcSegs[iSource].getNumbers());
        targetnumbers = new ArrayList(tgtSegs[iTarget].getNumbers());
        List sourcewords = srcSegs[iSource].getWords();
        List acrenumsource = iCheckForAcronymsAndEnumerations(sourcewords, srcSegs[iSource].getSegmentString(), true);
        
        List targetwords = tgtSegs[iTarget].getWords();
        List acrenumtarget = iCheckForAcronymsAndEnumerations(targetwords, tgtSegs[iTarget].getSegmentString(), false);
        // If both sides have the same number of acronyms and enumerations, add them to the anchors
        if (acrenumsource != null && acrenumtarget != null) {
            if (acrenumsource.size() == acrenumtarget.size()) {
                Iterator itenum = acrenumsource.iterator();
                while(itenum.hasNext())
                {
                    sourcenumbers.add((String) itenum.next());
                }
                itenum = acrenumtarget.iterator();
                while(itenum.hasNext())
                {
                    targetnumbers.add((String) itenum.next());
                }
            }
        }


        if (sourcenumbers.size() == 0) {
            return 0;
        }
        if (targetnumbers.size() == 0) {
            return 0;
        }
        // for checking if we already found one
        int[] iFoundMarked = new int[targetnumbers.size()];
        for (int j = 0; j < targetnumbers.size(); j++) {
            iFoundMarked[j] = 0;
        }
        // ************************************************************************************
        for (int i = 0; i < sourcenumbers.size(); i++) {
            for (int j = 0; j < targetnumbers.size(); j++) {
                if (iFoundMarked[j] == 0) {
                    if (((String)sourcenumbers.get(i)).equals((String)targetnumbers.get(j))) {
                        iIdentical++;
                        iFoundMarked[j] = 1;
                    }
                }
            }
        }
        LogPrint.print2Pure("<tr align=\"center\"><td>" + is + "/" + iSourceLenAnchor + "</td><td>" + it + "/" + iTargetLenAnchor + "</td><td>(Start)" + iIdentical + " " + xFound + "</td></tr>\n");
        if (iIdentical > 0) {
            iIdentical = checkPositionPlausibility(iIdentical, is, it, iSourceLenAnchor, iTargetLenAnchor);
        }
        // This overwrites the raw counts stored by CreateAnchorCounts with the matched and
        // plausibility-checked count.
        sourceAnchorCount[is] = iIdentical;
        targetAnchorCount[it] = iIdentical;
        return iIdentical;
    }

    /**
     * Checks whether the relative positions of source and target anchors are close enough
     * @param iSameAnchors - la number of matching anchors found
     * @param iCurrentLineNumberSource
     * @param iCurrentLineNumberTarget
     * @param iSourceSegmentNumbers
     * @param iTargetSegmentNumbers
     * @return the number of matching anchors, or 0 if the positions are too far apart
     */

    public int checkPositionPlausibility(int iSameAnchors, int iCurrentLineNumberSource, int iCurrentLineNumberTarget, int iSourceSegmentNumbers, int iTargetSegmentNumbers) {
        // test if there's an anchor identical - we take 20% up or down in possible area to jump
        double dPercentBoundary = 0.20;
        if (iSourceSegmentNumbers > 0) {
            if (iTargetSegmentNumbers > 0) {
                double dSourceRelPos = (double) iCurrentLineNumberSource / iSourceSegmentNumbers;
                double dTargetRelPos = (double) iCurrentLineNumberTarget / iTargetSegmentNumbers;
                // here we define an area +/- 20%
                double lowerSourceLimit = dSourceRelPos - dPercentBoundary; 
                if (lowerSourceLimit < 0) {
                    lowerSourceLimit = 0; 
                }
                double upperSourceLimit = dSourceRelPos + dPercentBoundary; 
                if (upperSourceLimit > 1) {
                    upperSourceLimit = 1; 
                }
                if ((dTargetRelPos >= lowerSourceLimit) && (dTargetRelPos <= upperSourceLimit)) {
                    // fits in percent of source - we assume it is fine
                    return iSameAnchors;
                }
                return 0;
            }
        }
        // if one of size numbers if zero, we have an empty anchor or the other size we can't assess, we return anyways since we cannot decide here
        return iSameAnchors;
    }

    /**
     * Runs in three passes. The first pass counts the anchors of every anchor segment on each
     * side. The second pass walks both sides together, skips zero-count entries, and keeps only
     * the pairs that checkAnchors confirms. The third pass copies the surviving pairs into the
     * final arrays. Returns false when either side has no anchors, when all counts are zero, or
     * when no pair is confirmed. In those cases the final arrays keep their previous values.
     */
    public boolean CreateAnchorCounts(int iSourceStart, int iSourceEnd, int iTargetStart, int iTargetEnd, int iSourceLenAnchor, int iTargetLenAnchor) {

            // If empty anchor events (no names or numbers) occur we return false since we actually don't produce anchors
            if (iSourceLenAnchor == 0 ) {
                return false;
            }
            if (iTargetLenAnchor == 0) {
                return false;
            }
            Level level =  Level.FINEST;
            sourceAnchorCount = new int[iSourceLenAnchor];
            targetAnchorCount = new int[iTargetLenAnchor];
            List sourcenumbers = null;
            List targetnumbers = null;
            boolean bAllZeroSource = true;
            boolean bAllZeroTarget = true;
            int iOut = Math.max(iSourceLenAnchor, iTargetLenAnchor);
            for (int i = 0; i < iOut; i++) {
                    if (i < iSourceLenAnchor) {
                        int iCurrentLineNumber = iSourceStart + paSourceLineNumbers[i];
                        sourcenumbers = srcSegs[iCurrentLineNumber].getNumbers();
                        // Counts numbers plus acronyms, enumerations and translations, which is
                        // the same set that checkAnchors compares.
                        sourceAnchorCount[i] = sourcenumbers.size();
                        List sourcewords = srcSegs[iCurrentLineNumber].getWords();
                        List acrenum = iCheckForAcronymsAndEnumerations(sourcewords, srcSegs[iCurrentLineNumber].getSegmentString(), true);
                        if (acrenum != null) {
                            sourceAnchorCount[i] += acrenum.size();
                        }
                        if (sourceAnchorCount[i] > 0) {
                            bAllZeroSource = false;
                        }
                    }
                    if (i < iTargetLenAnchor) {
                        int iCurrentLineNumber = iTargetStart + paTargetLineNumbers[i];
                        targetnumbers = tgtSegs[iCurrentLineNumber].getNumbers();
                        targetAnchorCount[i] = targetnumbers.size();
                        List targetwords = tgtSegs[iCurrentLineNumber].getWords();
                        List acrenum = iCheckForAcronymsAndEnumerations(targetwords, tgtSegs[iCurrentLineNumber].getSegmentString(), false);
                        if (acrenum != null) {
                            targetAnchorCount[i] += acrenum.size();
                        }
                        if (targetAnchorCount[i] > 0) {
                            bAllZeroTarget = false;
                        }
                    }
            }
            // The counts are stored before this check, so an early return still leaves
            // sourceAnchorCount and targetAnchorCount filled.
            if (bAllZeroSource && bAllZeroTarget) {
                // we don't need to do anything
                return false;
            }
            // Here we make a world with no empty anchor entries compared
            // we match only those pairs with really some Anchor (Name) data
            LogPrint.print2Pure("<h4>Check for non zero anchors</h4><table border=\"1\">\n");
            LogPrint.print2Pure("<tr><th>Source Line #</th><th>Target Line</th><th>Anchor Check</th></tr>\n");
            int is=0;
            int it=0;
            int iSameAnchors = 0;
            int iAnchorsNotZero = 0;
            while ((is < iSourceLenAnchor) && (it < iTargetLenAnchor)) {
                int iCurrentLineNumberSource = paSourceLineNumbers[is];
                int iCurrentLineNumberTarget = paTargetLineNumbers[it];
                // ***************************************************************
                // if both are zero we don't have to check - we can  simply move since there are no names for comparison anyways
                // next
                if ((sourceAnchorCount[is] == 0) && (targetAnchorCount[it] == 0)) {
                    is++;
                    it++;
                    continue;
                }
                if (sourceAnchorCount[is] == 0) {
                    is++;
                    continue;
                }
                if (targetAnchorCount[it] == 0) {
                    it++;
                    continue;
                }
                // *****************************************************
                // Here checkAnchors needs to return > 0 for a true hit
                // checkAnchors goes through names of source and target
                //  - it also calls checkPositionPlausibility and corrects the number of found anchors
                // sourceAnchorCount[is] gets set to iSameAnchors from checkAnchors
                // targetAnchorCount[it] gets set to iSameAnchors too
                iSameAnchors = checkAnchors(iSourceStart + iCurrentLineNumberSource, iTargetStart + iCurrentLineNumberTarget, is, it, iSourceLenAnchor, iTargetLenAnchor);
                LogPrint.print2Pure("<tr align=\"center\"><td>" + iCurrentLineNumberSource + "</td><td>" + iCurrentLineNumberTarget + "</td><td>" + iSameAnchors +  "</td></tr>\n");
                if (iSameAnchors > 0) {
                    // we found a match - we keep it - nothing to do
                    iAnchorsNotZero++;
                } else {
                    // Zeroing the counts of a rejected pair makes the final pass skip it.
                    sourceAnchorCount[is] = 0;
                    targetAnchorCount[it] = 0;
                }
                is++;
                it++;
            }
            LogPrint.print2Pure("</table><p>\n");
            LogPrint.print2Pure("iAnchorsNotZero = " + iAnchorsNotZero  + "<p><h4>Check anchors - create Final non empty list</h4>\n");
            // The final arrays are sized by the number of confirmed pairs, so they are built only
            // when there is at least one.
            if (iAnchorsNotZero == 0 ) {
                return false;
            }
            iFinalSourceAnchors = new int[iAnchorsNotZero];
            iFinalTargetAnchors = new int[iAnchorsNotZero];
            // Here we fill Source and Target Final Anchor list
            is = 0;
            it = 0;
            // for the final list
            int il = 0;
            LogPrint.print2Pure("<table border=\"1\"><tr><th>is</th><th>Source Count</th><th>Source Seg #</th><th>it</th><th>Target Count</th><th>Targt Seg #</th><th>il</th></tr>\n");
            while ((is < iSourceLenAnchor) && (it < iTargetLenAnchor)) {
                LogPrint.print2Pure("<tr align=\"center\"><td>" + is + "</td><td>" + sourceAnchorCount[is] + "</td><td>" + paSourceLineNumbers[is] + "</td>" +
                    "<td>" + it + "</td><td>" + targetAnchorCount[it] + "</td><td>" + paTargetLineNumbers[it] + "</td><td>" + il +
                    "</td></tr>\n");
                
                // This must step through the sides in the same way as the checking loop, so that
                // il lines up with the confirmed pairs. Any change to the skipping rules has to be
                // made in both loops.
                if ((sourceAnchorCount[is] == 0) || (targetAnchorCount[it] == 0)) {
                    if (sourceAnchorCount[is] == 0) is++;
                    if (targetAnchorCount[it] == 0) it++;
                    continue;
                }
                // normal process
                iFinalSourceAnchors[il] = paSourceLineNumbers[is];
                iFinalTargetAnchors[il] = paTargetLineNumbers[it];
                is++;
                it++;
                il++;
            }
            LogPrint.print2Pure("</table>\n");
            LogPrint.print2Pure("<h4>Final Anchor Segment Numbers</h4>\n");
            LogPrint.print2Pure("<br><table border=\"1\"><tr><th>#</th><th>Source #</th><th>Target #</th></tr>\n");
            for (int i = 0; i < iAnchorsNotZero; i++) {
                LogPrint.print2Pure("<tr><td>" + i + "</td>"
                        + "<td>" + iFinalSourceAnchors[i] + "</td><td>"+ iFinalTargetAnchors[i] + "</td></tr>"
                );
            }
            LogPrint.print2Pure("</table><br>\n");

            return true;
    }
    /**
     * This stays null until CreateAnchorCounts first returns true. It is the source half of a pair
     * and is index-aligned with getFinalTargetAnchors.
     */
    public int[] getFinalSourceAnchors() {
        return iFinalSourceAnchors;
    }
    public int[] getFinalTargetAnchors() {
        return iFinalTargetAnchors;
    }

}
