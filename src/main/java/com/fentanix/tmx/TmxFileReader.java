package com.fentanix.tmx;

import com.fentanix.dialogs.ProgressDialog;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.xml.ArayaCatalogue;
import com.fentanix.xml.Catalogue;
import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;
import com.fentanix.xml.XMLOutputter;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Reads TMX files and merges their translation units into one TMX file. The header of the first
 * file is kept; the tus of the other files are appended to its body in file order.
 */
public class TmxFileReader {

	private Vector result = new Vector();

	/**
	 * @param files the TMX files to merge
	 * @param srcLang not used: the merged header is the first file's
	 * @param bSkipDuplicates true leaves out a tu whose languages and segment texts equal those of
	 *            a tu already taken
	 * @param outTmx the merged TMX file
	 * @param bUseCatalogue true resolves the DTDs through the default catalogue
	 * @param bLog true logs the number of tus taken from each file
	 * @param progressDialog shows the file being read; may be null
	 */
	public TmxFileReader(String[] files, String srcLang, boolean bSkipDuplicates, String outTmx,
			boolean bUseCatalogue, boolean bLog, ProgressDialog progressDialog) {
		try {
			SAXBuilder builder = new SAXBuilder(false);
			if (bUseCatalogue)
				builder.setEntityResolver(new Catalogue(ArayaCatalogue.getArayaDefaultCatalogue()));

			Document merged = null;
			Element mergedBody = null;
			HashSet taken = new HashSet();
			int iTus = 0;
			for (int i = 0; i < files.length; i++) {
				if (progressDialog != null) {
					progressDialog.updateProgressMessage(files[i]);
					progressDialog.updateProgress(i * 100 / files.length);
				}
				Document doc = builder.build(files[i]);
				Element body = doc.getRootElement().getChild("body");
				if (merged == null) {
					merged = doc;
					mergedBody = body;
				}
				List tus = body.getChildren("tu");
				int iTaken = 0;
				for (int j = 0; j < tus.size(); j++) {
					Element tu = (Element) tus.get(j);
					if (bSkipDuplicates && !taken.add(tuKey(tu))) {
						if (doc == merged)
							mergedBody.removeChild(tu);
						continue;
					}
					if (doc != merged) {
						Node copy = mergedBody.getElement().getOwnerDocument().importNode(tu.getElement(), true);
						mergedBody.addContent(new Element(copy));
						mergedBody.addContent("\n");
					}
					iTaken++;
				}
				if (bLog)
					LogPrint.println("TMX file " + files[i] + ": " + iTaken + " of " + tus.size() + " tus merged");
				iTus += iTaken;
			}

			XMLOutputter outputter = new XMLOutputter();
			outputter.preserveSpace(true);
			FileOutputStream out = new FileOutputStream(outTmx);
			outputter.output(merged, out);
			out.close();
			if (progressDialog != null)
				progressDialog.updateProgress(100);

			result.add("0");
			result.add(iTus + " tus of " + files.length + " files merged into " + outTmx);
		} catch (Exception ex) {
			LogPrint.println("TMX merge failed: " + ex);
			result.add("13");
			result.add("mergeTMXFiles Error: " + ex);
		}
	}

	// the languages and segment texts of the tu
	private static String tuKey(Element tu) {
		StringBuffer key = new StringBuffer();
		List tuvs = tu.getChildren("tuv");
		for (int i = 0; i < tuvs.size(); i++) {
			Element tuv = (Element) tuvs.get(i);
			String lang = tuv.getAttributeValue("xml:lang", "");
			if (lang.equals(""))
				lang = tuv.getAttributeValue("lang", "");
			Element seg = tuv.getChild("seg");
			key.append(lang.toLowerCase()).append('\u0000');
			key.append(seg == null ? "" : seg.getText()).append('\u0000');
		}
		return key.toString();
	}

	/**
	 * @return [0] the code ("0" for success), [1] the message
	 */
	public Vector getResult() {
		return result;
	}
}
