/*
 * Holds one segment's word and character counts, its approved and translated flags, a coordinate
 * string and the segment text. The match type is stored as an int code. convertType maps type
 * strings to codes 0 to 9, both in the constructor and in setType, and getType maps the code back
 * through deConvertType.
 */
package com.fentanix.conversion;

public class RepetitionStructure {

	//match type mappings
	/* 0	New
	 * 1	Exact
	 * 2	95
	 * 3	90
	 * 4	85
	 * 5	75
	 * 6	50
	 * 7	internal repetition
	 * 8	external repetition
	 * 9	no translate
	 */
	
	
	
	int words;
	int chars;
	/**
	 * A code from convertType, or -1 for any string it does not recognize.
	 */
	int type;
	boolean approved;
	boolean translated;
	String coord;
	String segment;
	
	public RepetitionStructure(int words, int chars, String type, boolean approved, boolean translated, String coord, String segment){
		this.words = words;
		this.chars = chars;
		this.type = convertType(type);
		this.approved = approved;
		this.translated = translated;
		this.coord = coord;
		this.segment = segment;
	}
	
	/**
	 * Uses exact, case-sensitive comparison, and a null type throws NullPointerException. Any
	 * other string gives -1; for example, "Exact" or "100" both give -1.
	 */
	public int convertType(String type){
		if(type.equals("no-translate")){
			return 9;
		}else if(type.equals("new")){
			return 0;
		}else if(type.equals("exact")){
			return 1;
		}else if(type.equals("95")){
			return 2;
		}else if(type.equals("90")){
			return 3;
		}else if(type.equals("85")){
			return 4;
		}else if(type.equals("75")){
			return 5;
		}else if(type.equals("50")){
			return 6;
		}else if(type.equals("rep-int")){
			return 7;
		}else if(type.equals("rep-ext")){
			return 8;
		}else{
			return -1;
		}
	}
	
	/**
	 * Inverse of convertType. Codes outside 0 to 9, including -1, give an empty string, so
	 * setType("x") followed by getType() returns "".
	 */
	public String deConvertType(int mtype){
		String retType = "";
		if(mtype==0){
			return "new";
		}else if(mtype==1){
			return "exact";
		}else if(mtype==2){
			return "95";
		}else if(mtype==3){
			return "90";
		}else if(mtype==4){
			return "85";
		}else if(mtype==5){
			return "75";
		}else if(mtype==6){
			return "50";
		}else if(mtype==7){
			return "rep-int";
		}else if(mtype==8){
			return "rep-ext";
		}else if(mtype==9){
			return "no-translate";
		}else{
			return retType;
		}
	}
	
	public boolean getApproved(){
		return approved;
	}
	
	public int getChars(){
		return chars;
	}
	
	public String getCoord(){
		return coord;
	}
	
	public String getSegment(){
		return segment;
	}
	
	public boolean getTranslated(){
		return translated;
	}
	
	public String getType(){
		return deConvertType(type);
	}
	
	public int getWords(){
		return words;
	}
	
	public void setApproved(boolean approved){
		this.approved = approved;
	}
	
	public void setChars(int chars){
		this.chars = chars;
	}
	
	public void setCoord(String coord){
		this.coord = coord;
	}
	
	public void setSegment(String segment){
		this.segment = segment;
	}
	
	public void setTranslated(boolean translated){
		this.translated = translated;
	}
	
	public void setType(String type){
		this.type = convertType(type);
	}
	
	public void setWords(int words){
		this.words = words;
	}
	
}
