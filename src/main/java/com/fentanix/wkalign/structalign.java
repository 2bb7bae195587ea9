package com.fentanix.wkalign;

import com.fentanix.alignment.AlignedSeg;
import com.fentanix.alignment.Aligner;
import com.fentanix.alignment.AlignmentException;
import com.fentanix.alignment.SegLenPenalties;
import com.fentanix.alignment.Segment;
import com.fentanix.alignment.UninitialzedAlignerException;
import com.fentanix.eaglememex.util.LogPrint;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Aligns source and target segment arrays by recursing through hard boundary levels from 5 down to
 * 0, then aligns text by segment length within each matched region. State is kept in fields, so
 * one instance serves one alignment at a time.
 */
public class structalign implements Aligner {
    
    // Member variables
    SegLenPenalties penalties;
    private Segment[] srcSegs;
    private Segment[] tgtSegs;

    private int[] paSource;
    private int[] paTarget;
    
    /**
     * Offsets of the text segments counted from the start of the current region, not absolute
     * indexes. AddAlignmentsToList adds the region start back.
     */
    private int[] paSourceLineNumbers;  //line numbers in global iSourceStart to iSourceEnd array
    private int[] paTargetLineNumbers;  // line numbers iTragetStart and iTargetEnd array

    
    private int iAlignedNumber=0;
    /**
     * Recursion depth, used for log indentation. It is raised in doRecursiveAlignment and lowered
     * either there or at the end of doTextAlignment, so every path must lower it exactly once.
     */
    private int iBoundRecurrsions=0;
    
    /**
     * Cleared only when the "useTextAlign" preference is exactly "false". Any other value leaves
     * anchor-based splitting on.
     */
    boolean bUseTextAlign=true;
    
    AlignedSeg[] alignedSegments;
    LinkedList alignedList;
    AlignedSeg newAlignment;
    
    wkalign WKalign;
    
    Map preferences;
    Logger logger;
     // matrix to check if the queried area has a match or not
      
    int[] sourceAnchorCount;
    int[] targetAnchorCount;
    // Number of anchors per language
    int[] iFinalSourceAnchors;
    int[] iFinalTargetAnchors;
    
    // not sexy, but functional
    private String AdaptForHTML(String text)
    {
        // remove < and >
        Pattern lt = Pattern.compile("<");
        Pattern gt = Pattern.compile(">");
        Matcher match = lt.matcher(text);
        String newstring = match.replaceAll("&lt;");
        match = gt.matcher(newstring);
        String retstring = match.replaceAll("&gt;");
        return retstring;
    }
    
    // stupid functions for logging
    private String IndentLog()
    {
        String st="";
        for(int i=0;i<iBoundRecurrsions;i++)
        {
            st=st+"&gt;";
        }
        return st;
    }
    
    public void setSegLenPenalties(SegLenPenalties penalties) {
    }
        
    public SegLenPenalties getSegLenPenalties() {
        return penalties;
    }
    
    /**
     * Resets the alignment counter and the text-align flag on every call. The preference value is
     * cast to String, so a non-String value throws ClassCastException.
     */
    public void initAligner(SegLenPenalties penalties, Logger logger, Map preferences) {
        
        this.penalties=penalties;
        this.logger=logger;
        this.preferences=preferences;
        iAlignedNumber=0;
        bUseTextAlign=true;
        if(preferences.containsKey("useTextAlign")){
			String val=(String)preferences.get("useTextAlign");
			if(val.equals("false"))
			{
			    this.bUseTextAlign=false;
			} 
		}
        
    }
    
    /**
     * Logs HTML tables of hard boundary counts per level and per tag name. It has no effect on the
     * alignment itself.
     */
    private void HardBoundaryStatistics()
    {
        
        // Eleven slots hold levels -5..5, shifted by +5. Level -5 goes to slot 0 and level 5 to
        // slot 10. Levels outside that range are not counted in this table.
        int[] srcBounds=new int[11];
        Hashtable sourceElems=new Hashtable();
        
        Hashtable hashnamelevel=new Hashtable();
        
        // source
        for(int i = 0; i < srcSegs.length; i++){
            int iCurrentSegmentLevel = srcSegs[i].getHardBoundaryLevel();
            if (iCurrentSegmentLevel<=5 && iCurrentSegmentLevel>=-5)
            {
		        srcBounds[iCurrentSegmentLevel+5]++;
            }
            // and now statistics about the hard boundary name
            String tagname=srcSegs[i].getHardboundaryTagName();
            String inumst="";
            if(tagname!=null)
            {
                int inum=0;
                if(srcSegs[i].getHardBoundaryLevel()<0)
                {
                    // A "-" suffix keeps tags on negative levels apart from the same tag on
                    // positive levels. For example, "p" and "p-" are counted separately.
                    tagname=tagname+"-";
                }
            	if(sourceElems.get(tagname)!=null)
            	{
            	    // Counts are kept as decimal strings, so each update parses the stored value
            	    // and writes it back.
            	    inumst=(String)sourceElems.get(tagname);
			    	inum=Integer.parseInt(inumst);	
            	}
	        	inum++;
            	sourceElems.put(tagname,String.valueOf(inum));
	        	// The level is recorded only from the second occurrence of a tag name onward, and
	        	// the later value overwrites the earlier one. A tag seen once has no level here
	        	// and prints as null in the last table.
	        	if(!inumst.equals(""))
	        	{
	        	    hashnamelevel.put(tagname,String.valueOf(iCurrentSegmentLevel));
	        	}
            }
        }
        int[] trgBounds=new int[11];
        Hashtable targetElems=new Hashtable();
        // target
        for(int i=0;i<tgtSegs.length;i++)
        {
            int iCurrentSegmentLevel = tgtSegs[i].getHardBoundaryLevel();
            if (iCurrentSegmentLevel<=5 && iCurrentSegmentLevel>=-5)
            {
                trgBounds[iCurrentSegmentLevel+5]++;
            }
            // and now statistics about the hard boundary name
            String tagname=tgtSegs[i].getHardboundaryTagName();
	        if(tagname!=null)
	        {
                if(tgtSegs[i].getHardBoundaryLevel()<0)
                {
                    tagname=tagname+"-";
                }
	            int inum=0;
	        	String inumst="";
	        	if(targetElems.get(tagname)!=null)
	        	{
	        	    inumst=(String)targetElems.get(tagname);
			    	inum=Integer.parseInt(inumst);	
	        	}
	        	inum++;
	        	targetElems.put(tagname,String.valueOf(inum));
	            if(!inumst.equals(""))
	        	{
	        	    hashnamelevel.put(tagname,String.valueOf(iCurrentSegmentLevel));
	        	}
	        }
            
        }
        // print easy statistics
        LogPrint.printPure("<table border=1><tr><th>Hardboundary</th><th>Source</th><th>Target</th><th>Difference</th></tr>\n");
        // Walks levels -5..5. A row whose source and target counts differ shows the difference in
        // bold.
        for(int i=-5;i<6;i++)
        {
            int iLevel=i+5;
            // print line
            if ((srcBounds[iLevel]-trgBounds[iLevel])==0)
            {
			    LogPrint.printPure("<tr><td>"+i+"</td><td>"+srcBounds[iLevel]+"</td><td>"+trgBounds[iLevel]+"</td><td>"+(srcBounds[iLevel]-trgBounds[iLevel])+"</td></tr>\n");
            }
            else
            {
                // different table entries
			    LogPrint.printPure("<tr><td>"+i+"</td><td>"+srcBounds[iLevel]+"</td><td>"+trgBounds[iLevel]+"</td><td><b>"+(srcBounds[iLevel]-trgBounds[iLevel])+"</b></td></tr>\n");
			}
        }
        LogPrint.printPure("</table>\n");
        // more statistics
        // T1-A
        Enumeration e=sourceElems.keys();
        // print
        LogPrint.printPure("<table border=1><tr><th>Source Tag</th><th>Number</th></tr>\n");
        while(e.hasMoreElements())
        {
            String tagname=(String)e.nextElement();
            String num=(String)sourceElems.get(tagname);
            LogPrint.printPure("<tr><td>"+tagname+"</td><td>"+num+"</td></tr>\n");
        }
        LogPrint.printPure("</table>\n");
        // T1-B
        e=targetElems.keys();
        // print
        LogPrint.printPure("<table border=1><tr><th>Target Tag</th><th>Number</th></tr>\n");
        while(e.hasMoreElements())
        {
            String tagname=(String)e.nextElement();
            String num=(String)targetElems.get(tagname);
            LogPrint.printPure("<tr><td>"+tagname+"</td><td>"+num+"</td></tr>\n");
        }
        LogPrint.printPure("</table>\n");
        
        // T1-C
        e=sourceElems.keys();
        // print
        LogPrint.printPure("<table border=1><tr><th>Differing Tags</th><th>Source Number</th><th>Target Number</th><th>Difference</th><th>Level</th></tr>\n");
        // Only tags present in both languages are listed here. A tag found on one side only does
        // not appear.
        while(e.hasMoreElements())
        {
            String tagname=(String)e.nextElement();
            String numbersource=(String)sourceElems.get(tagname);
            if(targetElems.containsKey(tagname))
            {
	            String numbertarget=(String)targetElems.get(tagname);
	            int diff=Integer.parseInt(numbersource)-Integer.parseInt(numbertarget);
	            if(diff!=0)
	            {
	                String level=(String)hashnamelevel.get(tagname);
	                LogPrint.printPure("<tr><td>"+tagname+"</td><td>"+numbersource+"</td><td>"+numbertarget+"</td><td>"+diff+"</td><td>"+level+"</td></tr>\n");
	            }
            }
        }
        LogPrint.printPure("</table>\n");
        
    }
    
    
    /*
     * Check for hard boundaries on the given level. If there
     * are the same number of boundaries in source and target we return the
     * boundary positions, otherwise we return null.
     * Input
     * iLevel, current alignment level
     * iSourceStartSegement, start of search for hard boundary in source array
     * iSourceEndSegment, end of search for hard boundary in source array
     * iTargetStartSegement, start of search for hard boundary in target array
     * iTargetEndSegment, end of search for hard boundary in target array
     */
    private int[][] checkHardBoundaries(int iLevel, int iSourceStartSegement, int iSourceEndSegment, int iTargetStartSegement, int iTargetEndSegment)
    {
        // counter for boundaries
        int iSrcBoundary=0;
        int iTrgBoundary=0;
        int iLessSrcBoundary=0;
        int iLessTrgBoundary=0;
        // very important. this is a flag to check if we found a segment of a lesser hard boundary level in
        // recursion before we find a hard boundary in the given level. As soon as we do we should create a hard boundary
        // at this level and all in recursion before. 
        int iLessBeforeSource=0;
        int iLessBeforeTarget=0;
        
        // A lower level counts as lower than iLevel, including 0 and negatives, so a plain text
        // segment before the first boundary sets the flag.
        for(int i=iSourceStartSegement; i<iSourceEndSegment; ++i){
            int iCurrentSegmentLevel = srcSegs[i].getHardBoundaryLevel();
            if (srcSegs[i].getHardBoundaryLevel()<iLevel && iLessBeforeSource==0) {
                // found a lesser level. Set flag so that iLessBeforeTarget and iLessBeforeSource thing ends up the same
		        iLessBeforeSource=1;
		    }
            if (iCurrentSegmentLevel==iLevel)
            {
                iSrcBoundary++;
                 // set the flag that we have found a lower level. I hope I never comment on this feature again.
                iLessBeforeSource=1;
            }
            if (iCurrentSegmentLevel<iLevel && iCurrentSegmentLevel>0) iLessSrcBoundary++;
            if(iCurrentSegmentLevel==0)
            {
                String stpr=srcSegs[i].getFormattedSegmentString();
                int im=stpr.length();
                // Text segments are cut to 59 characters for the log. Boundary segments are logged
                // in full.
                if (im>=60) im=59;
                stpr=stpr.substring(0,im);
                LogPrint.print1Pure(IndentLog()+"<b><font color=\"green\">checkHardBoundaries</font></b> Source / iCurrentSegmentLevel ("+iLevel+"): "+"seg no: "+i+" Level: "+iCurrentSegmentLevel+"$$"+AdaptForHTML(stpr)+"<br>");
            }
            else
            {
			    LogPrint.print1Pure(IndentLog()+"<b><font color=\"green\">checkHardBoundaries</font></b> Source / iCurrentSegmentLevel ("+iLevel+"): "+"seg no: "+i+" Level: "+iCurrentSegmentLevel+"::"+srcSegs[i].getHardboundaryTagName()+" - "+AdaptForHTML(srcSegs[i].getFormattedSegmentString())+"<br>");
		    }	
        }
    /*   Target   */  
        
        for(int i=iTargetStartSegement; i<iTargetEndSegment; ++i){
            int iCurrentSegmentLevel = tgtSegs[i].getHardBoundaryLevel();
            // check if found a lesser
            if (tgtSegs[i].getHardBoundaryLevel()<iLevel && iLessBeforeTarget==0) {
			    iLessBeforeTarget=1;	
			}
            if (iCurrentSegmentLevel==iLevel) 
            {
                iTrgBoundary++;
                // set the flag that we have found a lower level
                iLessBeforeTarget=1;
            }
            if (iCurrentSegmentLevel<iLevel && iCurrentSegmentLevel>0) iLessTrgBoundary++;
            // check if found a lesser
            if (iCurrentSegmentLevel<iLevel && iCurrentSegmentLevel>0) iLessBeforeTarget=1;
            if(iCurrentSegmentLevel==0)
            {
                String stpr=tgtSegs[i].getFormattedSegmentString();
                int im=stpr.length();
                if (im>=60) im=59;
                stpr=stpr.substring(0,im);
                LogPrint.print1Pure(IndentLog()+"<b><font color=\"green\">checkHardBoundaries</font></b> Target / iCurrentSegmentLevel ("+iLevel+"): "+"seg no: "+i+" Level: "+iCurrentSegmentLevel+"$$"+AdaptForHTML(stpr)+"<br>");
		    }
            else
            {
			    LogPrint.print1Pure(IndentLog()+"<b><font color=\"green\">checkHardBoundaries</font></b> Target / iCurrentSegmentLevel ("+iLevel+"): "+"seg no: "+i+" Level: "+iCurrentSegmentLevel+"::"+tgtSegs[i].getHardboundaryTagName()+" - "+AdaptForHTML(tgtSegs[i].getFormattedSegmentString())+"<br>");
		    }	
        }
        LogPrint.print1Pure(IndentLog()+"<b><font color=\"red\">checkHardBoundaries (Level="+iLevel+")</font></b>: ISRCBOUND="+iSrcBoundary+" (SSTART="+iSourceStartSegement+"/ SEND="+iSourceEndSegment+") / ITRGBOUND="+iTrgBoundary+" (TSTART="+iTargetStartSegement+"/ TEND="+iTargetEndSegment+")"+"<br>");
        // now make it easier for the loser to find out what's gone wrong
        if(iSrcBoundary!=iTrgBoundary)
        {
		    LogPrint.print1Pure("<b><font color=\"red\">Hard Boundaries: Do not match</font></b> (Level="+iLevel+"): "+iSrcBoundary+"/"+iTrgBoundary+"<br>");	
		}
        if (iSrcBoundary!=iTrgBoundary) return null;
        
        // check if correct number of boundaries is present on each level
        if(iSrcBoundary==0)
        {
		    return null;
		}
		
		// Did we find a split up to this level on the higher levels
		if(iLessBeforeSource!=iLessBeforeTarget)
        {
            return null;   
		}
		    
		// counter for passing back boundary array	
		int iNum=0;
		// position of last text segment
		int lastSourceTextSegment=0;
		int lastTargetTextSegment=0;
		
		// array to hold boundaries aded one for final source /target end
		// and one for each time we have marked a split on this level
        int[][] BoundaryArray = new int[iSrcBoundary+1+iLessBeforeSource][2];
		// The flags are reset because this second pass reuses them to place the single leading
		// split on each side.
		iLessBeforeSource=0;
		iLessBeforeTarget=0;
		
		// now move along the array looking for hard boundary
        for(int i=iSourceStartSegement; i<iSourceEndSegment; ++i){
            if(srcSegs[i].getHardBoundaryLevel()==iLevel)
            {
			    BoundaryArray[iNum][0]=i;
			    iNum++;
                iLessBeforeSource=1;
			}
			// check if we find a lesser level. 
			if (srcSegs[i].getHardBoundaryLevel()<iLevel && iLessBeforeSource==0) {
		   		BoundaryArray[iNum][0]=i;
		   		iNum++;
                iLessBeforeSource=1;
            }
            // check for text segments
            if(srcSegs[i].getHardBoundaryLevel()==0)
    		{
			    lastSourceTextSegment=i;
			}
	    }
	    LogPrint.print1Pure(IndentLog()+"checkHardBoundaries: After source checking=("+iSourceStartSegement+"/"+iSourceEndSegment+")\n");
	    // Target splits fill column 1 of the same rows, so row k pairs the k-th source split with
	    // the k-th target split.
	    int iSrcNum=iNum;
	    iNum=0;
	    for(int i=iTargetStartSegement; i<iTargetEndSegment; ++i){
            if(tgtSegs[i].getHardBoundaryLevel()==iLevel)
            {
			    BoundaryArray[iNum][1]=i;
			    iNum++;
                iLessBeforeTarget=1;
			}
			// lesser hard boundary level and its 0 as well
			if (tgtSegs[i].getHardBoundaryLevel()<iLevel && iLessBeforeTarget==0) {
		   		BoundaryArray[iNum][1]=i;
                iNum++;
                iLessBeforeTarget=1;
   			}
   	        // check for text segments
            if(tgtSegs[i].getHardBoundaryLevel()==0)
    		{
			    lastTargetTextSegment=i;
			}
	    }
	    LogPrint.print1Pure(IndentLog()+"checkHardBoundaries: After target checking=("+iTargetStartSegement+"/"+iTargetEndSegment+")\n");
	    if (iNum!=iSrcNum) return null;
	    // set end of last boundary
	    BoundaryArray[iNum][0]=lastSourceTextSegment+1;
	    BoundaryArray[iNum][1]=lastTargetTextSegment+1;

	    LogPrint.print1Pure(IndentLog()+"checkHardBoundaries: returning BoundaryArray="+iNum+"\n");
        return BoundaryArray;
    }
    // function to get the number of REAL segments
    int iGetNumberofRealSegments(Segment[] seg,int iStart,int iEnd)
    {
	    int iCounter=0;
	    for(int i=iStart;i<iEnd;i++)
	    {
            if(seg[i].getHardBoundaryLevel()==0 && seg[i].getSegmentString().length()>0)
            {
			    iCounter++;
			}
 	    }
        return iCounter;
    }
    
    /**
     * Builds length arrays of the real segments in each range, in index order, and runs wkalign on
     * them. It returns null for reversed ranges or when neither side has text. The order must
     * match the one used to fill paSourceLineNumbers and paTargetLineNumbers, or the mapping back
     * to segments goes wrong. The last two arguments are not read.
     */
    private int[][] DoPartialAlignment( int iSourceStart,int iSourceEnd, int iTargetStart,int iTargetEnd, int iSrcTextCounterOld, int  iTrgTextCounterOld)
    	throws AlignmentException
  	{
  	    
  	    if (iSourceStart>iSourceEnd) return null;
 	    if (iTargetStart>iTargetEnd) return null;
  	    
  	    
      	    int iSrcTextCounter=iGetNumberofRealSegments(srcSegs,iSourceStart,iSourceEnd);
            int iTrgTextCounter=iGetNumberofRealSegments(tgtSegs,iTargetStart,iTargetEnd); 
            
            LogPrint.printPure(IndentLog()+"&gt;<b>DoPartialAlignment:</b> Aligning in region("+iBoundRecurrsions+"): Source "+iSourceStart+"/"+iSourceEnd+" (<b>"+iSrcTextCounter+"</b>) "+"Target "+iTargetStart+"/"+iTargetEnd+" (<b>"+iTrgTextCounter+"</b>) "+"<br>");
    	    if(iSrcTextCounter==0 && iTrgTextCounter==0 ) return null;
    	    
    	    // paSource and paTarget hold string lengths, one entry per real segment. Example:
    	    // segments "ab", "", "xyz" at level 0 give {2, 3}.
    	    paSource=new int[iSrcTextCounter];
    	    iSrcTextCounter=0;
    	    LogPrint.print1Pure("<br>&gt;<b>DoPartialAlignment:</b>Source: ");
    	    for (int i=iSourceStart;i<iSourceEnd;i++){
    	    	if (srcSegs[i].getHardBoundaryLevel()==0 
    	           && srcSegs[i].getSegmentString().length()>0)
            {
			    LogPrint.print1Pure("\n<br>Source segment ("+i+" / "+srcSegs[i].getSegmentString().length()+") \""+srcSegs[i].getSegmentString()+"\"\n");
			    paSource[iSrcTextCounter]=srcSegs[i].getSegmentString().length();
			    iSrcTextCounter++;
			}
		}
    	    LogPrint.println1Pure("<br>&gt;<b>DoPartialAlignment:</b>Target: ");
    	    paTarget=new int[iTrgTextCounter];
    	    iTrgTextCounter=0;
    	    for (int i=iTargetStart;i<iTargetEnd;i++){
    	    	if (tgtSegs[i].getHardBoundaryLevel()==0 
    	           && tgtSegs[i].getSegmentString().length()>0)
            {
			    LogPrint.println1Pure("\n<br>Target segment ("+i+" / "+tgtSegs[i].getSegmentString().length()+") \""+tgtSegs[i].getSegmentString()+"\"\n");
			    paTarget[iTrgTextCounter]=tgtSegs[i].getSegmentString().length();
			    iTrgTextCounter++;
			}
		}
	    
         /*
	     *  Now call the Aligner passing the purged arrays
	     */
	  
  	  int[][] aliVec = null;
  	  {
      	  LogPrint.printlnPure("<b>Running Normal Aligments</b></br>");
          WKalign = new wkalign(paSource,paTarget,logger, preferences);
          // A non-zero error from wkalign is reported as an allocation failure sized by the full
          // input arrays. It is thrown, so nothing from this region is added.
          if(WKalign.returnError()!=0)
          {
              LogPrint.printlnPure("Error OutOfMemoryError: Cannot allocate matrix of segment sizes "+srcSegs.length+" x "+tgtSegs.length+"\n");
              throw new AlignmentException("Error OutOfMemoryError: Cannot allocate matrix of segment sizes "+srcSegs.length+" x "+tgtSegs.length+"\n");
          }
          WKalign.DoAlign();
          WKalign.PrintMatrix();
          WKalign.CreateAlignReferences();
          WKalign.PrintMatrix();
          aliVec = WKalign.ReturnAlignVector();
      }
  	  return aliVec;
 }
    /**
     * Each aliVec row is read as {source start, source count, target start, target count}, with
     * starts 1-based into the real-segment list. Rows with any negative value are skipped.
     * Example: row {2,1,3,2} with source offsets {0,3} and region start 10 picks srcSegs[13].
     */
    private void AddAlignmentsToList(int[][] aliVec,int iSourceStart,int iTargetStart)
    {
        if (aliVec==null) return;
        
        
  	    int iSourceNum=-1;
 	    int newj=-1;
 	    int i=-1;
 	    int j=-1;
 	    int k=-1;
 	    int iTargetNum=-1;
 	    String SourceOrTarget="Init";
 	    
 	    int index=0;
 	    
 	    int iLen=aliVec.length;      
      
  	    try{      
        	    for (i=0;i<iLen;i++){
           	        if (aliVec[i][0]>-1
               	        && aliVec[i][1]>-1
                   	    && aliVec[i][2]>-1
                   	    && aliVec[i][3]>-1)
                	{
	            	    SourceOrTarget="Source";
        
			            k=0;
			            Segment[] srcSegs_i=new Segment[aliVec[i][1]];    
			            for (j=aliVec[i][0];j<aliVec[i][0]+aliVec[i][1];j++){
				            // Converts the 1-based aligner position into an index into the
				            // line-number array.
				            iSourceNum=j-1;
        				    newj = paSourceLineNumbers[iSourceNum];
				            index = newj + iSourceStart;
                            srcSegs_i[k]=srcSegs[index];
				            k++;
               		        }
          		            k=0;
		                    SourceOrTarget="Target";
                    		Segment[] trgSegs_i=new Segment[aliVec[i][3]];
       
         		            for (j=aliVec[i][2];j<aliVec[i][2]+aliVec[i][3];j++){
		          	            iTargetNum=j-1;
		              	        newj = paTargetLineNumbers[iTargetNum];
	        	                index = newj + iTargetStart;
		      	                trgSegs_i[k]=tgtSegs[index];
		          	            k++;
        		                }

		        	    newAlignment=new WKAlignedSeg();
                    		newAlignment.setSegments(srcSegs_i,trgSegs_i);
		                    alignedList.add(newAlignment);
                    		iAlignedNumber++;
		                }
            	    }
              
             } catch(ArrayIndexOutOfBoundsException e){
                 
                 LogPrint.printlnPure("<hr><h2>Error ArrayIndexOutOfBoundsException:</h2> "+SourceOrTarget+" j="+j+" / iSourceNum="+iSourceNum+" / iTargetNum= "+ iTargetNum+" / newj="+newj+" / index="+index+"/ k="+k+" / iLen = "+iLen+"<br><hr>\n");
		         System.err.println("Caught an java.lang.ArrayIndexOutOfBoundsException exception " + e);
	            e.printStackTrace();
	         }
        
             
    }
    
    /*
     * Do an alignment in text free regions (ie) text regions
     */
    private void doTextAlignment(int iSourceStart,int iSourceEnd, int iTargetStart,int iTargetEnd)
    	throws AlignmentException
    {

	    int iSrcTextCounter=iGetNumberofRealSegments(srcSegs,iSourceStart,iSourceEnd);
        int iTrgTextCounter=iGetNumberofRealSegments(tgtSegs,iTargetStart,iTargetEnd); 

        java.util.logging.Level level = Level.FINE;
       	LogPrint.printlnPure("<b>"+IndentLog()+"doTextAlignment</b>"+
    	  " iSoSt="+iSourceStart+" / iSoEn="+ iSourceEnd+" / iSoTeCo="+
    	   iSrcTextCounter+" / iTaSt="+ iTargetStart+" / iTaEn="+ iTargetEnd+" / iTaTeCo="+ iTrgTextCounter +"<br>\n");
    	
    	// now initialize arrays of correct size
    	if(iSrcTextCounter==0 && iTrgTextCounter==0 ){ return;} 
    	
    	// get numbers of text segments only
    	paSourceLineNumbers=new int[iSrcTextCounter];
    	int iCounter=0;
    	// now check segments
    	for (int i=iSourceStart;i<iSourceEnd;i++){
			if (srcSegs[i].getHardBoundaryLevel()==0 
				  && srcSegs[i].getSegmentString().length()>0){
				paSourceLineNumbers[iCounter]=i-iSourceStart;
				iCounter++;
			}
		}
    	// get numbers of text segments only
    	paTargetLineNumbers=new int[iTrgTextCounter];
    	iCounter=0;
    	// now check segments
    	for (int i=iTargetStart;i<iTargetEnd;i++){
			if (tgtSegs[i].getHardBoundaryLevel()==0 
				  && tgtSegs[i].getSegmentString().length()>0){
				paTargetLineNumbers[iCounter]=i-iTargetStart;
				iCounter++;
			}
		}
    
        LogPrint.printPure("paSourceLineNumbers: "+iSourceStart+" ");
        for(int i=0;i<paSourceLineNumbers.length;i++)
        {
		    LogPrint.printPure("["+i+","+paSourceLineNumbers[i]+"]");
		}
		LogPrint.printlnPure("<br>");
    	LogPrint.printPure("paTargetLineNumbers: "+iTargetStart+" ");
    	for(int i=0;i<paTargetLineNumbers.length;i++)
    	{
		    LogPrint.printPure("["+i+","+paTargetLineNumbers[i]+"]");
		}	    	
		LogPrint.printlnPure("<br>");
    	if(bUseTextAlign)
    	{
    	    // call function to create the arrays of anchors per segment
    	    textalign textal =new textalign(srcSegs,tgtSegs,paSourceLineNumbers,paTargetLineNumbers,logger, preferences);
    	      // write table
    	      textal.WriteAnchorCounts(iSourceStart,iSourceEnd,iTargetStart,iTargetEnd,iSrcTextCounter,iTrgTextCounter);
    	    // check if at least one anchor is found in each langauge
    	    boolean bHasTextStructure=textal.CreateAnchorCounts(iSourceStart,iSourceEnd,iTargetStart,iTargetEnd,iSrcTextCounter,iTrgTextCounter);
    	    if(bHasTextStructure)
    	    {
			    LogPrint.printlnPure("bHasTextStructure="+bHasTextStructure+"<br>\n");
    	        int[] iSourceAnchorLimits = textal.getFinalSourceAnchors();
    	        int[] iTargetAnchorLimits = textal.getFinalTargetAnchors();
    	     	LogPrint.printPure("iSourceAnchorLimits: "+iSourceStart+" ");
    	        for(int i=0;i<iSourceAnchorLimits.length;i++)
    	        {
				    LogPrint.printPure("["+i+","+iSourceAnchorLimits[i]+"]");
				}
				LogPrint.printlnPure("<br>");
    	     	LogPrint.printPure("iTargetAnchorLimits: "+iTargetStart+" ");
    	     	for(int i=0;i<iTargetAnchorLimits.length;i++)
    	     	{
				    LogPrint.printPure("["+i+","+iTargetAnchorLimits[i]+"]");
				}
				LogPrint.printlnPure("<br>");
    	        
    	        // create new regions
    	        // note: iSourceAnchorLimits store the number of text regions between two anchors
    	        // ie there are iSoAnLi+1 text regions. Thus here the regions are extended by one
    	        // when passed on with the other splits
				int iOldSourceStart=iSourceStart;
    	        int iOldTargetStart=iTargetStart;
    	        int iOldSourceEnd=iSourceEnd;
    	        int iOldTargetEnd=iTargetEnd;
    	        int iSLimit=0;
    	        int iTLimit=0;
    	        
				// Each region starts where the one before it ends, so the first one starts at the
				// original start.
				iSourceEnd=iSourceStart;
    	        iTargetEnd=iTargetStart;

				// Runs one pass more than there are limits. That last pass covers from the last
				// split to the original end.
				for(int i=0;i<=iSourceAnchorLimits.length;i++)
    	        {
				    if(i==iSourceAnchorLimits.length)
    	            {
					    iSourceStart=iSourceEnd;
    	                iTargetStart=iTargetEnd;
    	                iSourceEnd=iOldSourceEnd;
    	                iTargetEnd=iOldTargetEnd;
    	     	    }
    	            else
    	            {
    	     	        iSourceStart=iSourceEnd;
    	     	        iTargetStart=iTargetEnd;
    	                iSLimit=iSourceAnchorLimits[i];
    	                iTLimit=iTargetAnchorLimits[i];
   					    // A limit is an offset from the original start, and +1 extends the region
   					    // past it. Example: start 10, limit 4 gives end 15, and the next region
   					    // starts at 15.
   					    iSourceEnd=iOldSourceStart+iSLimit+1;
    	                iTargetEnd=iOldTargetStart+iTLimit+1;
    	            } 
					
					// Do text alignment in the given regions with no
    	            // recurrsion
					// update paSourceLineNumbers and paTargetLineNumbers
					int ipaSourceNum=paSourceLineNumbers.length;
					iCounter=0;
					for(int i1=iSourceStart;i1<iSourceEnd;i1++)
					{
				        if(srcSegs[i1].getHardBoundaryLevel()==0 && 
						        srcSegs[i1].getSegmentString().length()>0){
							// The line-number arrays keep their full-region size and are refilled
							// in place for each sub-region. Entries past the sub-region's count
							// keep stale values from earlier passes.
							if(iCounter>=ipaSourceNum) break;
							paSourceLineNumbers[iCounter]=i1-iSourceStart;
							iCounter++;
						}
				    }
				    // numers if the target case
					int ipaTargetNum=paTargetLineNumbers.length;
					iCounter=0;
				    for(int i1=iTargetStart;i1<iTargetEnd;i1++)
				    {
				        if(tgtSegs[i1].getHardBoundaryLevel()==0 && 
					        tgtSegs[i1].getSegmentString().length()>0){
							if(iCounter>=ipaTargetNum) break;
							paTargetLineNumbers[iCounter]=i1-iTargetStart;
							iCounter++;
						}
				    }
    	           LogPrint.printlnPure(i+": Source: "+ iSourceStart+" / "+iSourceEnd+" Target: "+iTargetStart+" / "+ iTargetEnd +"<br>\n");
    	    
			       // The region counts passed here are those of the whole range and are not used
			       // by DoPartialAlignment.
			       int[][] aliVec = DoPartialAlignment(iSourceStart, iSourceEnd, iTargetStart, iTargetEnd, iSrcTextCounter,iTrgTextCounter);
      			   AddAlignmentsToList(aliVec,iSourceStart,iTargetStart);
                }
    	    }
    	    else
    	    {
      	    	    	    
    	    	// else to standard alignment
			       int[][] aliVec = DoPartialAlignment(iSourceStart, iSourceEnd, iTargetStart, iTargetEnd, iSrcTextCounter,iTrgTextCounter);
    			   AddAlignmentsToList(aliVec,iSourceStart,iTargetStart);
		    	
    	    }
    }
    else
    {
     	    
    	// else to standard alignment
		   int[][] aliVec = DoPartialAlignment(iSourceStart, iSourceEnd, iTargetStart, iTargetEnd, iSrcTextCounter,iTrgTextCounter);
 		   AddAlignmentsToList(aliVec,iSourceStart,iTargetStart);
     	
    	
    }
	iBoundRecurrsions--;
    }

    
    
    /*
     * Function to handle recurrsive alignment calls
     */
    private void doRecursiveAlignment(int iTopLevel, int iSourceStart,int iSourceEnd, int iTargetStart,int iTargetEnd)
    	throws UninitialzedAlignerException, AlignmentException
    {
    	// check the hard boundaries tagging is correct
        int[][] iSrcTrgNums=checkHardBoundaries(iTopLevel,iSourceStart,iSourceEnd,iTargetStart,iTargetEnd);
   	 	
		// log the step in recurrsion
		iBoundRecurrsions++;
		LogPrint.printlnPure(IndentLog()+"<b>doRecursiveAlignment:</b> Start: Aligning in region(IBC="+iBoundRecurrsions+"/ LEVEL="+iTopLevel+"): Sourcestart= "+iSourceStart+"/ Sourceend="+iSourceEnd+"// Targetstart= "+iTargetStart+"/ Targetend="+iTargetEnd+"<br>");
		// if not at bottom of tree recurse again
        if(iSrcTrgNums!=null && iTopLevel!=0)
        {
 	    // if we have got numbers
		    // find all positions in the hard boundaries
		    int iNumBounds=iSrcTrgNums.length;
		
		    // click to print table of boundary detection
		    LogPrint.printlnPure("<table border=\"1\">");
 		    LogPrint.printlnPure("<tr><th>Region</th><th>Source Start</th><th>Source End</th><th>Target Start</th><th>Target End</th></tr>");		    
		    // This loop only logs the regions. The next loop repeats the same bounds to do the
		    // work.
		    for(int i=0;i<iNumBounds-1;i++)
		    {
			    iSourceStart=iSrcTrgNums[i][0];
			    iSourceEnd=iSrcTrgNums[i+1][0];
			    iTargetStart=iSrcTrgNums[i][1];
			    iTargetEnd=iSrcTrgNums[i+1][1];
			    LogPrint.printlnPure("<tr><th>"+i+"</th><th>"+iSourceStart+"</th><th>"+iSourceEnd+"</th><th>"+iTargetStart+"</th><th>"+iTargetEnd+"</th></tr>");
		    }
		    LogPrint.printlnPure("</table><br>\n");
	    
            // Region i runs from split i to split i+1, half-open. The segment at split i is the
            // boundary itself.
            for(int i=0;i<iNumBounds-1;i++)
		    {
			    iSourceStart=iSrcTrgNums[i][0];
			    iSourceEnd=iSrcTrgNums[i+1][0];
			    iTargetStart=iSrcTrgNums[i][1];
			    iTargetEnd=iSrcTrgNums[i+1][1];
			    if(iTopLevel>0)
			    {
				    doRecursiveAlignment(iTopLevel-1,iSourceStart,iSourceEnd,iTargetStart,iTargetEnd);
				}
				else
				{
					// align from one element after iSourceStart to one element before iSourceEnd
					// hasn't it to do with the fact that the hard boundary ends at the next segment (the one we are on)
					// and does not align through it.
					if(iSourceEnd-iSourceStart>0 && iTargetEnd-iTargetStart>0)
  				    {
  				        LogPrint.printlnPure(IndentLog()+"<b>doRecursiveAlignment:</b> Aligning in region (i="+i+"/ IBC="+iBoundRecurrsions+"/ LEVEL="+iTopLevel+"): Sourcestart="+(iSourceStart+1)+"/ Sourceend="+(iSourceEnd-1)+"// Targetstart="+(iTargetStart+1)+"/ Targetend="+(iTargetEnd-1)+"<br>");					    	
				    	// Both ends are trimmed by one so the boundary segments are not aligned.
				    	// The return skips the remaining regions and the counter decrement below,
				    	// since doTextAlignment lowers the counter itself.
				    	doTextAlignment(iSourceStart+1,iSourceEnd-1,iTargetStart+1,iTargetEnd-1);
				    	return;
					}
					else
					{
  				        LogPrint.printlnPure(IndentLog()+"<b>doRecursiveAlignment:</b> No Alignment in  ("+i+"/"+"((iSourceEnd - iSourceStart) == 0) Source no: Start "+iSourceStart+" End "+iSourceEnd+" Target no: Start "+iTargetStart+" End "+iTargetEnd+"<br>");					    	
					}
              }
            }
            iBoundRecurrsions--;
        }
        else if(iTopLevel>0)
        {
            doRecursiveAlignment(iTopLevel-1,iSourceStart,iSourceEnd,iTargetStart,iTargetEnd);
            iBoundRecurrsions--;
        }
        else
        {
            // else align as text from iSourceStart to iSourceEnd
            // and from iTargetStart to iTargetEnd
            LogPrint.printlnPure(IndentLog()+"<b>doRecursiveAlignment:</b> Aligning in text region (IBC="+iBoundRecurrsions+"/ Level="+iTopLevel+"): Sourcestart "+iSourceStart+"/ Sourceend"+iSourceEnd+"// Targetstart "+iTargetStart+"/ Targetend="+iTargetEnd+"<br>");
            doTextAlignment(iSourceStart,iSourceEnd,iTargetStart,iTargetEnd);
  	    }
    }
  
    /**
     * Entry point. Aligns from level 5 down and returns the collected pairs in the order they were
     * added. The language arguments are not read. The recursion counter is not reset here, so it
     * carries over from earlier calls.
     */
    public AlignedSeg[] doAlignment(String srcLang, Segment[] srcSegsIn, String tgtLang, Segment[] tgtSegsIn)
    throws UninitialzedAlignerException, AlignmentException {
    	srcSegs = srcSegsIn;
        tgtSegs = tgtSegsIn;
          
        alignedList = new LinkedList();
        
        // init default values
        int iSourceStart=0;
        int iSourceEnd=srcSegs.length;
        int iTargetStart=0;
        int iTargetEnd=tgtSegs.length;
        int iTopLevel=5;
        
        LogPrint.printlnPure("<p><b>Running statistics for hard boundaries</b>\n");
        HardBoundaryStatistics();
        LogPrint.printlnPure("<p><b>doAlignment</b> (Start): Aligning region (Rec="+iBoundRecurrsions+"/ Level="+iTopLevel+"): Source "+iSourceStart+"/"+iSourceEnd+" Target "+iTargetStart+"/"+iTargetEnd+"<br>");
        doRecursiveAlignment(iTopLevel,iSourceStart,iSourceEnd,iTargetStart,iTargetEnd);
        
        int iNumAligns= alignedList.size();
        
        alignedSegments = new AlignedSeg[iNumAligns];
        for(int i=0;i<iNumAligns;i++)
        {
        	alignedSegments[i]=(AlignedSeg) alignedList.get(i);
        }
        return alignedSegments;

    }
    
    
	/**
	 * Pairs segment i with segment i. It returns null when the arrays differ in length. Pairs
	 * where either string is empty are dropped, and the remaining pairs keep their order.
	 */
	public AlignedSeg[] doOneOneAlignment(String srcLang, Segment[] srcSegsIn, String tgtLang, Segment[] tgtSegsIn)
	throws UninitialzedAlignerException, AlignmentException {
		
		srcSegs = srcSegsIn;
        tgtSegs = tgtSegsIn;
          
        alignedList = new LinkedList();
        
        // init default values
        int iSourceStart=0;
        int iSourceEnd=srcSegs.length;
        int iTargetStart=0;
        int iTargetEnd=tgtSegs.length;
        int iTopLevel=5;
        
        if (iSourceEnd!=iTargetEnd) return null;
        
        AlignedSeg [] alignedSegmentsNew = new AlignedSeg[iSourceEnd];
        int iAdded=0;
        
        for(int i=0;i<iSourceEnd;i++)
        {
            Segment [] source = new Segment[1];
            source[0]=srcSegsIn[i];
            Segment [] target = new Segment[1];
            target[0]=tgtSegsIn[i];
        
            if (source[0].getSegmentString().equals("") || target[0].getSegmentString().equals(""))
            {
			    alignedSegmentsNew[i]=null;
		    }
            else
            {
				alignedSegmentsNew[i]=(AlignedSeg) new WKAlignedSeg();
				alignedSegmentsNew[i].setSegments(source, target);
				iAdded++;
			}
		}
		// The second pass compacts the non-null pairs into an array of exactly iAdded entries.
		alignedSegments=new AlignedSeg[iAdded];
		iAdded=0;
		for(int i=0;i<iSourceEnd;i++)
        {
            if (alignedSegmentsNew[i]!=null)
            {
			    alignedSegments[iAdded]=alignedSegmentsNew[i];
				iAdded++;
			}
		}
		
 	    return alignedSegments;		
	}
}
