package com.fentanix.conversion;

import com.fentanix.eaglememex.util.EMXProperties;

import java.io.File;

/**
 * What the conversion dialogs (AlignProjects, ReverseProjects, ReverseDirectory) need before they
 * hand files to the converters.
 */
public class Convert2xliff {

	/**
	 * Makes the resources of the converters ready: the properties of the converters are loaded, so
	 * that their file is known (EMXProperties.getPropfileName, passed on by AlignProjects), and the
	 * folder "skl" of the working directory, where the dialogs write the temporary files of a run,
	 * is created when it is missing.
	 * 
	 * @param fileSeparator the file separator of the platform
	 */
	public static void rewriteResources(String fileSeparator) {
		// Called only for its side effect: the properties of the converters are loaded.
		EMXProperties.getInstance();
		// A relative path, so the folder is made in the working directory; an existing folder is
		// left as it is.
		new File("skl" + fileSeparator).mkdirs();
	}
}
