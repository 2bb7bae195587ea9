package com.fentanix.eaglememex.doc;

import com.fentanix.eaglememex.util.DOMUtil;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.StringUtil;
import com.fentanix.eaglememex.xml.EMXJDOMDocumentImpl;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

//---------------------------------------------------------------
/**
 * An implementation of document for storing error messages
 */
public class ErrorDocumentImpl extends EMXJDOMDocumentImpl
	implements ErrorDocument {

	/**
	 * Constructor
	 * @param file Error XML file
	 * @exception EMXException                 
	 */
	public ErrorDocumentImpl(File file) throws EMXException {
		super(file);
	}     

	/** 
	 * Returns error message for the given error code. Error code is used with
	 * parameters build from given description to get the requested error message.
	 *
	 * @param idErrorMessage  identifier of the error
	 * @param params			parameter values in string format
	 * @return error message in string format
	 */
	public String getErrorMessageforCode(String idErrorMessage, String[] params) {
		String applName = "";
		// The first three characters of the code select the application section. Any other prefix
		// leaves the name empty.
		if (idErrorMessage.startsWith("002")) applName = "Converter";
		else if (idErrorMessage.startsWith("003")) applName = "Segmenter";
		else if (idErrorMessage.startsWith("001")) applName = "TM";
		else if (idErrorMessage.startsWith("004")) applName = "PT";
		
		// If no errormessage id matches, only the error id is filled in and the other placeholders
		// stay in the returned text.
		String retVal = "Error __ERROR_ID__ (__APPLICATION__/__SEVERITY__): __MESSAGES__";

		String severity = "";
		retVal = StringUtil.replaceSubstring(retVal, "__ERROR_ID__", idErrorMessage);
		
		// Run application element
		Element applicationElem = 
			DOMUtil.getChildWithAttr(root, "application", "name", applName);
		List list = applicationElem.getChildren("errormessage");
		Iterator it = list.iterator();
		while (it.hasNext()) {
			Element errElem = (Element)it.next();
			String id = errElem.getAttributeValue("id");
			// Every errormessage must carry an id attribute. Once the placeholders are filled by
			// the first match, a later duplicate id no longer changes retVal.
			if (id.equals(idErrorMessage)) {
				severity = errElem.getAttributeValue("severity");
				String text = errElem.getText();
				
				//todo: place the parameter replacement to a separate method
				//   if several parameters are present
				if (params.length > 1) {
				    String oldStr = params[0];
				    String replacement = params[1];
				    String msg = (params.length > 2)?params[2] : "";
					text = StringUtil.replaceSubstring(text, oldStr, replacement);
					text += msg;
				}
				
				retVal = StringUtil.replaceSubstring(retVal, "__APPLICATION__", applName);				
				retVal = StringUtil.replaceSubstring(retVal, "__SEVERITY__", severity);				
				retVal = StringUtil.replaceSubstring(retVal, "__MESSAGES__", text);				
			}
		}

		// display error to console in any case		
		System.err.println(retVal);

		return retVal;
	}
 	
	
	
}
