package com.fentanix.eaglememex.mif;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.doc.XliffDocumentImpl;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.TMXExporter;
import com.fentanix.eaglememex.util.TTConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Text;

/**
 * XLIFF to MIF, the way back of Mif2Xliff: each %%%id%%% of the skeleton gets the target of the
 * trans-unit (the source when the target is missing or empty), its text escaped for a MIF string
 * and its ph elements written as they are. The sentences of a Para (id, id_1, ...) go back into
 * its place one after the other, each between the white space that the segmenter kept around it
 * in the protected mrk elements of its source.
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
			// Only the first file element is written back.
			Element file = (Element) doc.getFileElementList().get(0);
			String skl = doc.getSkl(file, (String) params.get("sklfile")).toString();
			Hashtable units = new Hashtable();
			List list = doc.getTransUnitElementList(file);
			for (int i = 0; i < list.size(); i++) {
				Element unit = (Element) list.get(i);
				Element source = unit.getChild("source");
				Element text = unit.getChild("target");
				// A missing or empty target gives the source text.
				if (text == null || text.getContent().isEmpty()) text = source;
				// The segment suffix is dropped, so 12, 12_1 and 12_2 all fill the placeholder
				// %%%12%%%.
				String id = unit.getAttributeValue("id").replaceAll("_.*", "");
				String previous = units.containsKey(id) ? (String) units.get(id) : "";
				List content = source.getContent();
				// Segments are appended in document order; the white space always comes from the
				// source's mrk, even when the target's text is written.
				units.put(id, previous + space(content, 0) + toMif(text) + space(content, content.size() - 1));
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
			FileOutputStream back = new FileOutputStream((String) params.get("backfile"));
			// UTF-8, as Mif2Xliff reads the MIF.
			back.write(out.toString().getBytes("UTF-8"));
			back.close();
			if (tmxfile != null && !tmxfile.equals("")) {
				TMXExporter.export(xliff, tmxfile);
			}
		} catch (Exception e) {
			result.add(new Integer(1));
			result.add(e.getLocalizedMessage());
			return result;
		}
		result.add(new Integer(0));
		return result;
	}

	private static boolean isSpace(Object node) {
		return node instanceof Element && ((Element) node).getName().equals("mrk")
				&& "protected".equals(((Element) node).getAttributeValue("mtype"));
	}

	/**
	 * The white space of the protected mrk at index of the content of a source, as MIF string text.
	 */
	private static String space(List content, int index) {
		// isEmpty is checked first, since index is -1 for empty content.
		if (content.isEmpty() || !isSpace(content.get(index))) return "";
		// A tab goes back to its MIF escape; other white space stays as it is.
		return ((Element) content.get(index)).getText().replace("\t", "\\t");
	}

	/**
	 * The content of a source or target as the text of MIF strings, without its white space mrk.
	 */
	private static String toMif(Element text) {
		StringBuffer buffer = new StringBuffer();
		List content = text.getContent();
		for (int i = 0; i < content.size(); i++) {
			Object node = content.get(i);
			if (node instanceof Text) {
				// The backslash is escaped first, so the backslashes added by the later escapes
				// are not doubled: it's gives it\qs.
				buffer.append(((Text) node).getText().replace("\\", "\\\\").replace(">", "\\>")
						.replace("'", "\\q").replace("`", "\\Q").replace("\t", "\\t"));
			} else if (node instanceof Element && !isSpace(node)) {
				// ph text is the MIF code as Mif2Xliff took it; the empty x adds nothing.
				buffer.append(((Element) node).getText());
			}
		}
		return buffer.toString();
	}
}
