package com.fentanix.eaglememex.mif;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.TMXExporter;
import com.fentanix.eaglememex.util.TTConstants;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Element;
import org.jdom.Text;
import org.xml.sax.SAXException;

/**
 * XLIFF to MIF, the way back of Mif2Xliff: each %%%id%%% of the skeleton gets the target of the
 * trans-unit (the source when the target is missing or empty), its text escaped for a MIF string
 * and its ph elements written as they are.
 */
public class Xliff2mif {

	/**
	 * @param params sklfile, xliff, tmxfile, backfile
	 * @return [0] Integer 0 on success or 1, then [1] the message
	 */
	public static Vector run(Hashtable params) {
		LogPrint.printVersion(TTConstants.XLIFF2MIF, TTConstants.XLIFF2MIF_VERSION);
		Vector result = new Vector();
		String xliff = (String) params.get("xliff");
		String tmxfile = (String) params.get("tmxfile");
		try {
			XliffDocument doc = new XliffDocumentImpl(new File(xliff));
			Element file = (Element) doc.getFileElementList().get(0);
			String skl = doc.getSkl(file, (String) params.get("sklfile")).toString();
			Hashtable units = new Hashtable();
			List list = doc.getTransUnitElementList(file);
			for (int i = 0; i < list.size(); i++) {
				Element unit = (Element) list.get(i);
				Element text = unit.getChild("target");
				if (text == null || text.getContent().isEmpty()) text = unit.getChild("source");
				units.put(unit.getAttributeValue("id"), toMif(text));
			}
			StringBuffer out = new StringBuffer();
			int start = 0;
			int open;
			while ((open = skl.indexOf("%%%", start)) >= 0) {
				int close = skl.indexOf("%%%", open + 3);
				out.append(skl.substring(start, open)).append(units.get(skl.substring(open + 3, close)));
				start = close + 3;
			}
			out.append(skl.substring(start));
			Files.write(new File((String) params.get("backfile")).toPath(), out.toString().getBytes("UTF-8"));
			if (tmxfile != null && !tmxfile.equals("")) {
				TMXExporter.export(xliff, tmxfile);
			}
		} catch (EMXException | IOException | URISyntaxException | SAXException
				| ParserConfigurationException e) {
			result.add(new Integer(1));
			result.add(e.getLocalizedMessage());
			return result;
		}
		result.add(new Integer(0));
		return result;
	}

	/**
	 * The content of a source or target as the text of MIF strings.
	 */
	private static String toMif(Element text) {
		StringBuffer buffer = new StringBuffer();
		List content = text.getContent();
		for (int i = 0; i < content.size(); i++) {
			Object node = content.get(i);
			if (node instanceof Text) {
				buffer.append(((Text) node).getText().replace("\\", "\\\\").replace(">", "\\>")
						.replace("'", "\\q").replace("`", "\\Q").replace("\t", "\\t"));
			} else if (node instanceof Element) {
				buffer.append(((Element) node).getText());
			}
		}
		return buffer.toString();
	}
}
