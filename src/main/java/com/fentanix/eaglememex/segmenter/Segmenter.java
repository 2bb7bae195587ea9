package com.fentanix.eaglememex.segmenter;

import com.fentanix.eaglememex.doc.XliffDocument;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.TTConstants;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Segments a converted XLIFF document: the sources of its trans-units become one trans-unit per
 * segment (see SegmentProcess), and a SEGMENTER phase marks the document as segmented.
 */
public class Segmenter {

	/**
	 * Segments the document in place and writes it to outSegFile. The sentence rules come from
	 * the ini file of the property init.segmenter.default.
	 * @param doc the converted document
	 * @param outSegFile the segmented XLIFF file
	 * @param enableSegRule false: paragraphs are not split into sentences
	 * @param breakOnCrlf number of line breaks that end a segment, 0 or less: none
	 */
	public static void run(XliffDocument doc, String outSegFile, boolean enableSegRule, int breakOnCrlf)
			throws EMXException {
		LogPrint.printVersion(TTConstants.SEGMENTER, TTConstants.SEGMENTER_VERSION);
		String iniFile = EMXProperties.getInstance().getEMXProperty(TTConstants.INIT_SEGMENTER);
		SegmentProcess process = new SegmentProcess(doc, iniFile, enableSegRule, breakOnCrlf);
		int count = 0;
		List files = doc.getFileElementList();
		for (int i = 0; i < files.size(); i++) {
			Element fileElem = (Element) files.get(i);
			process.setLanguage(fileElem.getAttributeValue("source-language"));
			// a copy: the list of the body is live and gets the new trans-units
			List transUnits = new Vector(doc.getTransUnitElementList(fileElem));
			for (int j = 0; j < transUnits.size(); j++) {
				Element transUnit = (Element) transUnits.get(j);
				Element source = transUnit.getChild("source");
				if (source == null) continue;
				// removeContent detaches the nodes so they can be put into the new sources.
				Vector units = process.splitSource(source.removeContent());
				Element body = transUnit.getParentElement();
				int index = body.indexOf(transUnit);
				// The new trans-units take the old one's place, in segment order.
				body.removeContent(index);
				for (int k = 0; k < units.size(); k++) {
					body.addContent(index + k, createTransUnit((SegmentProcess.Unit) units.get(k), source));
				}
				count += units.size();
			}
			// The phase is added once per file, after all its trans-units are split.
			addPhase(fileElem);
		}
		LogPrint.println("Found " + count + " Segment(s)");
		LogPrint.println("Creating segmented Xliff Document", outSegFile);
		doc.storeAs(new File(outSegFile));
	}

	/**
	 * A trans-unit for the unit; its source takes the attributes of the old source.
	 */
	private static Element createTransUnit(SegmentProcess.Unit unit, Element oldSource) {
		Element transUnit = new Element("trans-unit");
		transUnit.setAttribute("id", unit.id);
		// An empty ts is not written.
		if (unit.ts != null && !unit.ts.equals("")) transUnit.setAttribute("ts", unit.ts);
		// Marks attribute text, so it stays one unit.
		if (unit.attr) transUnit.setAttribute("extradata", "attr");
		Element source = new Element("source");
		List attributes = oldSource.getAttributes();
		for (int i = 0; i < attributes.size(); i++) {
			// Cloned because an attribute can belong to one element only, and the old source keeps
			// its own.
			source.setAttribute((Attribute) ((Attribute) attributes.get(i)).clone());
		}
		if (unit.leading != null) source.addContent(unit.leading);
		source.addContent(unit.nodes);
		if (unit.trailing != null) source.addContent(unit.trailing);
		transUnit.addContent(source);
		return transUnit;
	}

	/**
	 * Adds the SEGMENTER phase to the header, the last tool FormatDetector reads (code 102): it
	 * keeps Converters from segmenting the document again.
	 */
	public static void addPhase(Element fileElem) {
		Element header = fileElem.getChild("header");
		Element phaseGroup = header.getChild("phase-group");
		if (phaseGroup == null) {
			phaseGroup = new Element("phase-group");
			header.addContent(phaseGroup);
		}
		Element phase = new Element("phase");
		phase.setAttribute("phase-name", "2");
		phase.setAttribute("process-name", TTConstants.SEGMENTER);
		phase.setAttribute("tool", TTConstants.SEGMENTER + TTConstants.SEGMENTER_VERSION);
		phase.setAttribute("date", phaseDate());
		phaseGroup.addContent(phase);
	}

	/**
	 * @return the date of a phase as XliffTm writes it: day-month-year hour:minute:second
	 */
	public static String phaseDate() {
		Calendar calendar = Calendar.getInstance(Locale.US);
		// Calendar months start at 0, hence the + 1.
		return calendar.get(Calendar.DATE) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
				+ calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR) + ":"
				+ calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
	}
}
