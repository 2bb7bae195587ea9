/*
 * Keeps process-wide values in static fields: version strings, the current user name and a set of
 * SWT colors. getCallingMethod reads the current stack and reports a caller as
 * "method|line|class|", or "|||" when the stack is too short. The Display constructor creates
 * thirteen colors on that display and stores each in both a static field and the instance's colors
 * table. Every later such constructor overwrites those static fields. It also resets the user name
 * from the user.name system property, and setUser replaces that name.
 */
package com.fentanix.eaglememex.util;

import java.util.Hashtable;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class Araya {

	public static String com_fentanix_editor_Editor				= "24.8";
	public static String com_fentanix_TM_VERSION 					= "2.0";
	
	public static String com_fentanix_tmxe_TMXEditor 				= "6.01";
	public static String com_fentanix_BiLingTmxEditor_Editor 		= "2.0";
	public static String com_fentanix_BiExtractor_Editor 			= "3.1";
	
	private static Color beige;
	private static Color lightBlue;
	private static Color lightBlue1;
	private static Color lightBlue2;
	private static Color lightBlue3;
	private static Color lightBlue4;
	private static Color green; 
	private static Color black; 
	private static Color brown; 
	private static Color pink; 
	private static Color red; 
	private static Color white; 
	private static Color blue; 
		
	private static String currentUser = System.getProperty("user.name");
	private static Display displayloc = null;
	
	
	public static String getCallingMethod () {
		// Frame 0 is this method itself, so frame 1 is the method that called it.
		StackTraceElement[] st = (new Exception()).getStackTrace();
        int l = st.length;
        if (l > 0) {
        	StackTraceElement stact = st[1];
	        String x = stact.getMethodName();
	        String y = "" + stact.getLineNumber(); 
	        String c = stact.getClassName();
	        return x + "|" + y + "|" + c + "|";
        }
        return "|||";
	}
	
	/**
	 * iLevel counts frames outward from this method: 0 is this method, 1 its caller, 2 the
	 * caller's caller.
	 */
	public static String getCallingMethod (int iLevel) {
		StackTraceElement[] st = (new Exception()).getStackTrace();
        int l = st.length;
        if (l > iLevel) {
        	StackTraceElement stact = st[iLevel];
	        String x = stact.getMethodName();
	        // When the chosen frame's method name is "LogPrint", the next outer frame is reported
	        // instead, if the stack has one.
	        if (x.equals("LogPrint") && l > iLevel+1) {
	        	stact = st[iLevel+1];
	        	x = stact.getMethodName();
	        }
	        String y = "" + stact.getLineNumber(); 
	        String c = stact.getClassName();
	        return x + "|" + y + "|" + c + "|";
        }
        return "|||";
	}
	
	public static String getUser() {
		return currentUser;
	}
	
	/**
	 * Returns the name that was current before the change.
	 */
	public static String setUser( String user) {
		String olduser = currentUser;
		currentUser = user;
		return olduser;
	}
	
	public Araya() {};
	
	public Araya(Display display) {
		// displayloc is static, so it holds the display passed to the latest Araya(Display) call.
		this.displayloc = display;
		white = new Color(display, 255, 255, 255);
		colors.put("white", white);
	    black = new Color(display, 0, 0, 0);
	    colors.put("black", black);
	    green = new Color(display, 0, 255, 0);
	    colors.put("green",green); 
	    red = new Color(display, 255, 0, 0);
	    colors.put("red", red); 
	    beige = new Color(display , 255 , 255 , 204 );
	    colors.put("beige", beige);
	    lightBlue = new Color(display, 37, 168, 204);
	    colors.put("lightBlue", lightBlue);
	    lightBlue1 = new Color(display, 79, 185, 214);
	    colors.put("lightBlue1", lightBlue1);
	    lightBlue2 = new Color(display, 114, 199, 222);
	    colors.put("lightBlue2", lightBlue2);
	    lightBlue3 = new Color(display, 155, 215, 231);
	    colors.put("lightBlue3", lightBlue3);
	    lightBlue4 = new Color(display, 194, 215, 231);
	    colors.put("lightBlue4", lightBlue4);
	    pink = new Color(display, 255, 204, 204);
	    colors.put("pink", pink);
	    brown = new Color(display, 255, 204, 51);
	    colors.put("brown",brown); 
	    blue = new Color(display, 0, 0, 255);
	    colors.put("blue",blue); 
		
		currentUser = System.getProperty("user.name");
	}

	/**
	 * Field initializers run before the constructor body, so this table already exists when the
	 * Display constructor fills it, even though it is declared after that constructor.
	 */
	private Hashtable colors = new Hashtable();
	
}
