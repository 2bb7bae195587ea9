/*
 * Runs an alignment through Converters.callAlign with a fixed set of options, then rewrites the
 * resulting TMX file so that each tu holds at most one source and one target tuv. main parses the
 * command line into a table with argumentReader and adds the fixed settings. It calls the aligner
 * and, if the output file exists, passes it to toOneToOneAlignments, which parses it, splits the
 * tus in place and writes it back under the same name through saveTMXFile.
 */
package com.fentanix.align;

import com.fentanix.converters.Converters;
import com.fentanix.eaglememex.util.EMXProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import com.fentanix.xml.Document;
import com.fentanix.xml.Element;
import com.fentanix.xml.SAXBuilder;
import com.fentanix.xml.XMLOutputter;

import org.xml.sax.SAXException;

/**
 * Runs an alignment through the converters and splits the resulting n:m alignments into 1:1 alignments.
 */
public class Alignment
{

	public Alignment()
	{

	}

	/**
	 * Split the parameters to hash table
	 * 
	 * @param args
	 * @return
	 */
	public static Hashtable<String, String> argumentReader(final String args[])
	{
		Hashtable<String, String> arguments = new Hashtable<String, String>();
		// A null array gives an empty table, so callers can always look keys up.
		if (args == null)
		{
			return arguments;
		}
		int i = 0;
		for (i = 0; i < args.length; i++)
		{
			String key = args[i];
			// An option followed by a value is stored without its dash; an option with no value
			// keeps its dash and maps to itself. For {"-v","-in","a.txt","pos"} this gives
			// "-v"→"-v", "in"→"a.txt" and "3"→"pos".
			if (key.startsWith("-"))
			{ /* option/value pair */
				/* last key */
				if (i + 1 == args.length)
				{
					arguments.put(key, key);
				}
				/* no value attached */
				else if (args[i + 1].startsWith("-"))
				{
					arguments.put(key, key);
				}
				/* value attached */
				else
				{
					String value = args[i + 1];
					key = key.replaceFirst("-", "");

					arguments.put(key, value);
					i++;
					if (i + 1 == args.length)
					{
						break;
					}
				}
				/* process next key */
			}
			else
			{ /* positional argument, keyed by its index */
				// The key is the argument's own index in args, so values consumed by options leave
				// gaps in the numbering.
				arguments.put("" + i, key);
			}
		}
		System.out.println("Parameters read: " + arguments.size());
		Enumeration<String> enumh = arguments.keys();
		int k = 0;
		while (enumh.hasMoreElements())
		{
			String key = enumh.nextElement();
			String value = arguments.get(key);
			// Only keys that still start with a dash are listed, which means flags given without a
			// value.
			if (key.startsWith("-"))
			{
				System.out.println(k + ":" + key + "=" + value);
				k++;
			}
		}
		return arguments;
	}

	public static void main(String[] args)
	{
		Hashtable<String, String> message = Alignment.argumentReader(args);
		String propertiesfile = EMXProperties.getInstance().initEMXPropertiesPath();

		// These puts come after argumentReader, so they replace any command-line options with the
		// same names.
		message.put("propertiesfile", propertiesfile);

		message.put("donotresolveentities", "");
		message.put("donotresolveentitiesfile", "");
		message.put("preferencefile", "");
		message.put("translationmapfile", "");

		message.put("breakoncrlf", "1");
		message.put("logfile", "align.log");
		message.put("loglevel", "0");
		message.put("alignouttype", "tmx");
		message.put("paraseg", "no");

		message.put("normalalignment", "true");
		Converters.callAlign(message);

		// outputfile, sourcelang and targetlang are looked up without a dash, so they match
		// options given as "-outputfile name" and so on.
		File f = new File(message.get("outputfile"));
		if (f.exists())
		{
			toOneToOneAlignments(message.get("outputfile"), message.get("sourcelang"), message.get("targetlang"));
		}
	}

	private static void saveTMXFile(String filename, Document doc)
	{
		// A null or empty name writes nothing.
		if ((filename == null) || (filename.equals("")))
		{
			return;
		}
		java.io.FileOutputStream output = null;
		Document outdoc = doc;
		XMLOutputter outputter = new XMLOutputter();

		// Keeps the whitespace inside segments as it is when the document is serialized.
		outputter.preserveSpace(true);
		try
		{
			output = new FileOutputStream(filename);
			outputter.output(outdoc, output);
		}
		catch (FileNotFoundException fnf)
		{
			fnf.printStackTrace();

		}
		catch (java.io.IOException ioe)
		{
			ioe.printStackTrace();
		}
		output = null;
		outdoc = null;
		outputter = null;
	}

	/**
	 * Convert the n:m alignments of a TMX file to 1:1 alignments. Every additional source or target tuv of a tu is
	 * moved into a new tu inserted after it; a missing side is filled with an empty tuv. The file is overwritten.
	 * 
	 * @param filename
	 *            file to handle
	 * @return false if the file could not be read or is no TMX file
	 */
	public static boolean toOneToOneAlignments(String filename, String sourceLanguage, String targetLanguage)
	{
		SAXBuilder builder = null;
		Document doc = null;
		Element root = null;
		Element body = null;
		System.out.println("toOneToOneAlignments: " + filename);
		builder = new SAXBuilder();
		try
		{
			// Any name containing "file:" is parsed as a URI; every other name is treated as a
			// local path.
			if (filename.indexOf("file:") != -1)
			{
				URI uri;
				uri = new URI(filename);
				doc = builder.build(uri.toURL());
				uri = null;
			}
			else
			{
				File file = new File(filename);
				URI uri = file.toURI();
				doc = builder.build(uri.toURL());
				uri = null;
				file = null;
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			builder = null;
			filename = "";
			e.printStackTrace();
			return (false);
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
			builder = null;
			filename = "";
			return (false);
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			builder = null;
			filename = "";
			return (false);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			builder = null;
			filename = "";
			return (false);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			builder = null;
			filename = "";
			return (false);
		}

		// The root element must be tmx, and its body's children are taken as the tus.
		root = doc.getRootElement();
		if (!root.getName().equals("tmx"))
		{
			System.out.println("toOneToOneAlignments: no tmx file" + filename + " " + root.getName());
			builder = null;
			root = null;
			return (false);
		}
		body = root.getChild("body");
		List tus = body.getChildren();
		/* gather prop=ARAYA::MultipleTarget and prop=ARAYA::MultipleSource attributes */
		int iInsertPosition = 0;

		for (int i = 0; i < tus.size(); i++)
		{
			int ji = i % 100;
			Element tu = (Element) tus.get(i);
			List tuvs = tu.getChildren();
			Vector sourcetuvvec = new Vector();
			Vector targettuvvec = new Vector();
			boolean bMultiple = false;
			for (int j = 0; j < tuvs.size(); j++)
			{
				Element tuv = (Element) tuvs.get(j);
				String lang = tuv.getAttributeValue("xml:lang");
				// An empty language is filled from the first tuvs found. Because the parameters
				// themselves are reassigned, the languages then stay fixed for all later tus.
				if (sourceLanguage.equals(""))
				{
					sourceLanguage = lang;
				}
				else if (targetLanguage.equals(""))
				{
					targetLanguage = lang;
				}
				List props = tuv.getChildren("prop");

				int iNum = 0;
				for (int k = 0; k < props.size(); k++)
				{
					Element prop = (Element) props.get(k);
					String type = prop.getAttributeValue("type");
					if (type != null)
					{
						if (type.equals("ARAYA::MultipleTarget"))
						{
							String num = prop.getText();
							iNum = convertToInt(num);
							bMultiple = true;
						}
						else if (type.equals("ARAYA::MultipleSource"))
						{
							String num = prop.getText();
							iNum = convertToInt(num);
							bMultiple = true;
						}
					}
				}
				// A tuv whose language differs from the source language counts as a target tuv,
				// whatever its actual language.
				if (lang.equals(sourceLanguage))
				{
					sourcetuvvec.add(tuv);
				}
				else
				{
					targettuvvec.add(tuv);
				}
			}
			// possible alignments
			int iSourceSize = sourcetuvvec.size();
			int iTargetSize = targettuvvec.size();
			// imax is the larger side count. A plain 1:1 tu is skipped, and a tu with no tuvs gets
			// no new tus because the loop below starts at 1.
			int imax = iSourceSize;
			if (iTargetSize > imax)
			{
				imax = iTargetSize;
			}
			if (imax == 1)
			{
				continue;
			}
			System.out.println(i + ": " + iSourceSize + "/" + iTargetSize + "/" + imax);

			/* create the alignments */
			for (int j = 1; j < imax; j++)
			{
				/* empty tuv used when one side has fewer tuvs than the other, one for each new tu */
				Element emptytuvElement = new Element("tuv", doc);
				Element emptysegElement = new Element("seg", doc);
				emptytuvElement.addContent(emptysegElement);
				// The children are re-read after each insertion, so index i and the size check
				// below refer to the current body.
				tus = body.getChildren();
				Element sourcetuv = null;
				Element sourcetuvclone = null;
				// Index 0 of each side stays in the original tu; only tuvs from index 1 on are
				// moved out.
				if (j < iSourceSize)
				{
					sourcetuv = (Element) sourcetuvvec.get(j);
					if (sourcetuv != null)
					{
						/* drop the properties and mark the clone with a prop (TMX has no prop attribute) */
						sourcetuvclone = new Element("tuv", doc);
						sourcetuvclone.clone(sourcetuv, doc);
						sourcetuvclone.removeAllChildren("prop");
						Element mark = new Element("prop", doc);
						mark.setAttribute("type", "x-alignment");
						mark.setText("toSource1:1");
						sourcetuvclone.insertBefore(mark, sourcetuvclone.getChild("seg"));
						// The original tuv is removed only after it has been cloned, so the new tu
						// keeps its content while the old tu loses it.
						tu.removeChild(sourcetuv);
					}

				}
				Element targettuv = null;
				Element targettuvclone = null;
				if (j < iTargetSize)
				{
					targettuv = (Element) targettuvvec.get(j);
					if (targettuv != null)
					{
						targettuvclone = new Element("tuv", doc);
						targettuvclone.clone(targettuv, doc);
						targettuvclone.removeAllChildren("prop");
						Element mark = new Element("prop", doc);
						mark.setAttribute("type", "x-alignment");
						mark.setText("toTarget1:1");
						targettuvclone.insertBefore(mark, targettuvclone.getChild("seg"));
						tu.removeChild(targettuv);
					}
				}
				Element newtu = new Element("tu", doc);

				// Both clones cannot be null together, because j < imax means at least one side
				// has a tuv j. The shared empty tuv is therefore used for at most one side.
				if (sourcetuvclone != null)
				{
					newtu.addContent(sourcetuvclone);
				}
				else
				{
					emptytuvElement.setAttribute("xml:lang", sourceLanguage);
					newtu.addContent(emptytuvElement);
				}
				if (targettuvclone != null)
				{
					newtu.addContent(targettuvclone);
				}
				else
				{
					emptytuvElement.setAttribute("xml:lang", targetLanguage);
					newtu.addContent(emptytuvElement);
				}
				// Each new tu goes right after position i, and i then moves onto it, so the split
				// parts stay in order. For a first tu with 3 source and 1 target tuv, new tus go
				// to 1 and 2 and i ends at 2. The outer loop's i++ then reaches the next original
				// tu, so new tus are never split again.
				if (i < tus.size() - 1)
				{
					Element nexttu = (Element) tus.get(i + 1);
					body.insertBefore(newtu, nexttu);
					i++;
				}
				else
				{
					body.addContent(newtu);
					i++;
				}
			}
			// Refreshing the list keeps the outer loop's size check in step with the inserted tus.
			tus = body.getChildren();
		}
		// The changed document overwrites the file it was read from.
		saveTMXFile(filename, doc);
		return (true);
	}

	/**
	 * Convert a number in string to the integer
	 * 
	 * @param stfloat
	 *            number in string
	 * @return integer value, 0 if it cannot be parsed
	 */
	public static int convertToInt(final String stfloat)
	{
		int fcurrscore = 0;
		try
		{
			// "3" gives 3 and "abc" gives 0. "1.5" is retried as "1,5", which parseInt also
			// rejects, so it gives 0. The retry has no dot left, so the recursion stops after one
			// step.
			fcurrscore = Integer.parseInt(stfloat);
		}
		catch (Exception ex)
		{
			/* convert the . to , */
			String stnewfloat = stfloat.replaceAll("\\.", ",");
			if (stfloat.equals(stnewfloat))
			{
				return (fcurrscore);
			}
			else
			{
				return (convertToInt(stnewfloat));
			}
		}
		return (fcurrscore);
	}

}
