/*
 * Builds and reads an XLIFF document kept as a JDOM tree under the inherited root and doc fields.
 * When building one, createDocument makes the xliff root, creatFileElement appends a file element,
 * and createHeader then createSourceElement fill it; appendChildOfSource adds segment content, and
 * the skl methods insert skeleton data at the front of the header, so a header must exist first.
 * When reading, getSkl finds hex skeleton text inline or in a file and decodes it, and a group of
 * getters read the header's phases, note and prop-groups. The segment helpers turn inline-tag
 * strings into node lists (string2nodelist), move source ph tags into a translation
 * (synchronizeTags) and map TMX inline elements to XLIFF ones (tmxElem2Xliff).
 */
package com.fentanix.eaglememex.doc;

import com.fentanix.eaglememex.util.DOMUtil;
import com.fentanix.eaglememex.util.EMXException;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.eaglememex.util.StringUtil;
import com.fentanix.eaglememex.xml.EMXJDOMDocumentImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.Namespace;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;

/**
 * Most methods dereference the inherited root field without a null check, so a tree must be in
 * place before they are called; only getOrignalFileName tolerates a null root.
 */
public class XliffDocumentImpl extends EMXJDOMDocumentImpl implements XliffDocument {
	/**
	 * コンストラクタ
	 * 
	 * @param xliffFileName XLIFFファイル
	 * @throws EMXException
	 */
	public XliffDocumentImpl(File xliffFileName) throws EMXException {
		super(xliffFileName);
	}

	/**
	 * コンストラクタ
	 */
	public XliffDocumentImpl() {
	}

	/**
	 * 所属不明タグを作成する.<br>
	 * 後続処理のためにctypeを付与する
	 * 
	 * @return 所属不明タグのエレメント
	 */
	public Element createUnknowTag() {
		// 親タグが見つからなかった
		Element ph_unrec_elem = new Element("ph");
		// The element is not attached anywhere; the caller must insert it. The ctype value "un" is
		// what lets later steps pick this placeholder out from real ph tags.
		ph_unrec_elem.setAttribute("ctype", "un");

		return ph_unrec_elem;
	}

	/**
	 * fileエレメントを作成する.<br>
	 * 
	 * @param source_language 原文言語
	 * @param original 原文
	 * @param datatype データタイプ
	 * @return fileエレメント
	 */
	public Element creatFileElement(String source_language, String original, String datatype) {

		// Requires root, so createDocument or a loaded file must come first. Each call appends
		// after any existing file children, so repeated calls give several file entries in call
		// order.
		Element file_elem = new Element("file");

		file_elem.setAttribute("source-language", source_language);
		file_elem.setAttribute("datatype", datatype);
		file_elem.setAttribute("original", original);
		root.addContent(file_elem);

		return file_elem;
	}

	/**
	 * fileエレメントのリストを取得する.
	 * 
	 * @return fileエレメント
	 */
	public List getFileElementList() {
		// In JDOM this list is live, so adding to or removing from it changes the tree itself.
		return root.getChildren("file");
	}

	/**
	 * trans-unitエレメントリストを取得する.
	 * 
	 * @param fileelm fileエレメント
	 * @return trans-unitエレメントリスト
	 */
	public List getTransUnitElementList(Element fileelm) {
		return DOMUtil.getDeepChildren(fileelm, new String[] { "body" }, "trans-unit");
	}

	/**
	 * trans-unitエレメントリストを取得する.
	 * 
	 * @return trans-unitエレメントリスト
	 */
	public List getTransUnitElementList() {
		return DOMUtil.getDeepChildren(root, new String[] { "file", "body" }, "trans-unit");
	}

	/**
	 * headerエレメントを作成する.
	 * 
	 * @param fileelm fileエレメント
	 * @param applName アプリケーション名
	 * @param extFile 未使用
	 * @param initFile noteに出力するinitファイル名
	 * @param encoding エンコード
	 */
	public void createHeader(Element fileelm, String applName, String extFile, String initFile, String encoding) {

		// The timestamp is day-month-year hour:minute:second with no zero padding. MONTH is
		// zero-based, hence the +1, and HOUR is the 12-hour field with no AM/PM marker. For
		// example, day 5, MONTH 2, HOUR 2, minute 7, second 9 gives "5-3-<year> 2:7:9".
		Calendar cal = Calendar.getInstance(Locale.US);
		String currTime =
				new StringBuilder(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))).append("-").append(
						cal.get(Calendar.MONTH) + 1).append("-").append(cal.get(Calendar.YEAR)).append(" ").append(
						cal.get(Calendar.HOUR)).append(":").append(cal.get(Calendar.MINUTE)).append(":").append(
						cal.get(Calendar.SECOND)).toString();
		// ヘッダーの作成
		Element header_elem = new Element("header");
		// 履歴エレメントの作成
		Element phase_elem = new Element("phase");
		Element phase_group_elem = new Element("phase-group");
		Element note_elem = new Element("note");
		// 属性の追加
		phase_elem.setAttribute("phase-name", "1");
		// Every attribute except tool and date is a fixed literal, so a header made here always
		// records a single phase named "1".
		phase_elem.setAttribute("process-name", "pre-process");
		phase_elem.setAttribute("company-name", "Acme");
		phase_elem.setAttribute("tool", applName);
		phase_elem.setAttribute("date", currTime);
		phase_elem.setAttribute("job-id", "XXXXXX");
		// The header goes after whatever fileelm already holds. Calling this before
		// createSourceElement puts header ahead of body, and the skl methods later insert their
		// element at index 0 of this header.
		fileelm.addContent(header_elem);
		header_elem.addContent(phase_group_elem);
		phase_group_elem.addContent(phase_elem);
		header_elem.addContent(note_elem);

		// With a null initFile the note reads "note", which getInitFileName maps back to
		// "init.xml", so the default survives a round trip.
		String testxt = "note";
		if (initFile != null) {
			testxt = initFile;
		}
		note_elem.addContent(testxt);

		// The group is named "encoding". getXMLType, getOrigFormat and getIniFile look only at
		// groups named "xmlformat", so they never read this one.
		Element headerpropgroup = new Element("prop-group");
		headerpropgroup.setAttribute("name", "encoding");

		Element headerprop = new Element("prop");
		headerprop.setAttribute("prop-type", "encoding");
		headerprop.addContent(encoding);

		headerpropgroup.addContent(headerprop);
		header_elem.addContent(headerpropgroup);
	}

	/**
	 * headerエレメントを作成する.
	 * 
	 * @param fileelm fileエレメント
	 * @param applName アプリケーション名
	 * @param extFile 未使用
	 * @param initFile noteに出力するinitファイル名
	 */
	public void createHeader(Element fileelm, String applName, String extFile, String initFile) {

		// Same steps as the five-argument overload, except that no encoding prop-group is added
		// and company-name gets a different fixed value.
		Calendar cal = Calendar.getInstance(Locale.US);
		String currTime =
				new StringBuilder(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))).append("-").append(
						cal.get(Calendar.MONTH) + 1).append("-").append(cal.get(Calendar.YEAR)).append(" ").append(
						cal.get(Calendar.HOUR)).append(":").append(cal.get(Calendar.MINUTE)).append(":").append(
						cal.get(Calendar.SECOND)).toString();
		// ヘッダーの作成
		Element header_elem = new Element("header");
		// 履歴エレメントの作成
		Element phase_elem = new Element("phase");
		Element phase_group_elem = new Element("phase-group");
		Element note_elem = new Element("note");
		// 属性の追加
		phase_elem.setAttribute("phase-name", "1");
		phase_elem.setAttribute("process-name", "pre-process");
		phase_elem.setAttribute("company-name", "Globex");
		phase_elem.setAttribute("tool", applName);
		phase_elem.setAttribute("date", currTime);
		phase_elem.setAttribute("job-id", "XXXXXX");
		fileelm.addContent(header_elem);
		header_elem.addContent(phase_group_elem);
		phase_group_elem.addContent(phase_elem);
		header_elem.addContent(note_elem);

		String testxt = "note";
		if (initFile != null) {
			testxt = initFile;
		}
		note_elem.addContent(testxt);
	}

	/**
	 * sourceエレメントを作成する.
	 * 
	 * @param fileelm fileエレメント
	 * @param src_lang 原文言語
	 * @return sourceエレメント
	 */
	public Element createSourceElement(Element fileelm, String src_lang) {
		// Setting lang in the XML namespace makes it serialise as xml:lang.
		Namespace ns = Namespace.XML_NAMESPACE;
		// bodyエレメントの作成
		Element body_elem = new Element("body");
		// trans-unitエレメントの作成
		Element transunit_elem = new Element("trans-unit");
		// sourceエレメントの作成
		Element source_elem = new Element("source");
		// 属性の追加
		transunit_elem.setAttribute("id", "1");
		transunit_elem.setAttribute("ts", "5");
		source_elem.setAttribute("lang", src_lang, ns);
		transunit_elem.addContent(source_elem);
		body_elem.addContent(transunit_elem);
		// Each call appends a new body holding one trans-unit with id "1", placed after the file's
		// existing children such as the header. The returned source element is the one
		// appendChildOfSource is meant to fill.
		fileelm.addContent(body_elem);
		return source_elem;
	}

	/**
	 * contentを追加する.
	 * 
	 * @param source_elem sourceエレメント
	 * @param obj コンテンツ
	 */
	public void appendChildOfSource(Element source_elem, Object obj) {
		// Dispatches on runtime type because JDOM's addContent overloads are typed. Null and any
		// other type are silently ignored, and a String becomes a text node. JDOM rejects content
		// that already has a parent, so such nodes must be detached or cloned first.
		if (obj instanceof Element) {
			source_elem.addContent((Element) obj);
		} else if (obj instanceof Text) {
			source_elem.addContent((Text) obj);
		} else if (obj instanceof String) {
			source_elem.addContent((String) obj);
		} else if (obj instanceof EntityRef) {
			source_elem.addContent((EntityRef) obj);
		} else if (obj instanceof CDATA) {
			source_elem.addContent((CDATA) obj);
		} else if (obj instanceof Comment) {
			source_elem.addContent((Comment) obj);
		} else if (obj instanceof ProcessingInstruction) {
			source_elem.addContent((ProcessingInstruction) obj);
		}
	}

	/**
	 * XLIFFドキュメントを作成する.
	 * 
	 * @return XLIFFドキュメント
	 * @throws EMXException
	 */
	public Document createDocument() throws EMXException {
		// The parent builds a document whose root is named xliff; the inherited doc field is
		// returned.
		super.createDocument("xliff");

		return doc;
	}

	/**
	 * sklエレメントを作成する.<br>
	 * 
	 * <pre>
	 * 1. sklエレメントを作成してheaderの下に配置する
	 * 2. sklデータをinternal-fileエレメントのテキストとして配置する.
	 * </pre>
	 * 
	 * @param sklString sklデータ
	 */
	public void addInternalSklData(String sklString) {
		// getSkl reads this internal-file text back as hex, so sklString must already be
		// hex-encoded. A second call adds a second skl element in front of the first.
		Element skl_elem = createSklElement();
		Element internal_elem = new Element("internal-file");
		internal_elem.addContent(sklString);

		skl_elem.addContent(internal_elem);
		return;
	}

	/**
	 * 外部ファイル付きのsklエレメントを作成する.
	 * 
	 * @param sklString sklデータ
	 * @param sklFileName skl外部ファイル名
	 * @throws EMXException
	 */
	public void addExternalSklData(String sklString, String sklFileName) throws EMXException {
		Element skl_elem = createSklElement();

		// The skeleton is written as UTF-8 to sklFileName, replacing any existing file, and href
		// records the name exactly as given. A relative name is therefore resolved against the
		// working directory when getSkl reads it later.
		LogPrint.println("Open output skl file", sklFileName);

		try {
			Writer out = null;
			out = new OutputStreamWriter(new FileOutputStream(sklFileName), "UTF-8");
			out.write(sklString);
			out.close();

			// The skl element was inserted before writing began, so if writing fails it stays in
			// the header with no child.
			Element external_elem = new Element("external-file");
			external_elem.setAttribute("href", sklFileName);

			skl_elem.addContent(external_elem);
		} catch (UnsupportedEncodingException e) {
			// FileNotFoundException, which also covers a file that cannot be created, must be
			// caught before its supertype IOException to get its own code, 1110 rather than 1220.
			throw new EMXException("1810", new String[] { "__ENCODING__", "UTF-8" }, e);
		} catch (FileNotFoundException e) {
			throw new EMXException("1110", new String[] { "__FILE__", sklFileName }, e);
		} catch (IOException e) {
			throw new EMXException("1220", new String[] { "__FILE__", sklFileName }, e);
		}
		return;
	}

	/**
	 * sklエレメントを作成してheaderの下に配置する.
	 * 
	 * @return sklエレメント
	 */
	private Element createSklElement() {
		// skl用エレメント作成
		Element skl_elem = new Element("skl");
		// headerの下に配置する
		Element header = DOMUtil.getDeepChild(root, new String[] { "file" }, "header");
		List contents = header.getContent();
		// JDOM's getContent list is live, so inserting at 0 makes skl the header's first child,
		// ahead of phase-group and note.
		contents.add(0, skl_elem);
		return skl_elem;
	}

	/**
	 * sklデータを取得する.<br>
	 * 　取得順は、
	 * <ol>
	 * <li>internal-fileエレメントのデータ
	 * <li>sklFileName引数のファイル
	 * <li>external-fileエレメントの参照先ファイル
	 * </ol>
	 * sklデータはHex文字列となっているので文字列に変換する
	 * 
	 * @param targetFileElem xliffファイルエレメント
	 * @param sklFileName skl外部ファイル
	 * @return 文字列に変換したsklデータ
	 * @throws EMXException
	 */
	public StringBuffer getSkl(Element targetFileElem, String sklFileName) throws EMXException {
		// 内部skl用エレメント
		Element internal_elem = DOMUtil.getDeepChild(targetFileElem, new String[] { "header", "skl" }, "internal-file");

		// Empty internal-file text is treated as absent so that the file-based sources are tried
		// next.
		String hexText = null;
		if (internal_elem == null) {
			hexText = null;
		} else {
			hexText = internal_elem.getText();
			if (hexText.equals("")) {
				hexText = null;
			}
		}
		if (hexText == null) {
			// 引数にskl名があるかチェック
			if (sklFileName == null || sklFileName.equals("")) {
				// 外部skl用エレメント
				Element external_elem =
						DOMUtil.getDeepChild(targetFileElem, new String[] { "header", "skl" }, "external-file");
				if (external_elem != null) {
					String hrefName = external_elem.getAttributeValue("href");
					if (hrefName != null && !hrefName.equals("")) {
						sklFileName = hrefName;
					}
				}
			}
			if (sklFileName != null) {
				hexText = readSklFile(sklFileName);
			}
		}

		if (hexText == null) {
			// SKLなし
			return null;
		}

		// Hex decoding is done by StringUtil. A result of zero characters is reported the same way
		// as a missing skeleton, as null.
		StringBuffer charSKl = StringUtil.hex2CharsBuffer(hexText);
		if (charSKl.length() == 0) {
			// SKLなし
			return null;
		}
		return charSKl;
	}

	/**
	 * sklファイルを読み込む.
	 * 
	 * @param sklFileName skl外部ファイル名
	 * @return sklデータ
	 * @throws EMXException
	 */
	private String readSklFile(String sklFileName) throws EMXException {
		StringBuffer strBuff = new StringBuffer();

		// SKLファイル読み込み
		try {
			// Reads the whole file into memory one UTF-8 character at a time. An empty file yields
			// null, which getSkl treats as no skeleton.
			InputStreamReader inFile = new InputStreamReader(new FileInputStream(sklFileName), "UTF-8");
			int ch = 0;
			while ((ch = inFile.read()) >= 0) {
				strBuff.append((char) ch);
			}
			inFile.close();
		} catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException is a subclass of IOException, so it must be caught
			// first to get code 1810.
			throw new EMXException("1810", new String[] { "__ENCODING__", "UTF-8", });
		} catch (IOException e) {
			throw new EMXException("1110", new String[] { "__FILE__", sklFileName }, e);

		}
		if (strBuff.length() == 0) {
			return null;
		}
		return strBuff.toString();
	}

	/**
	 * init読み込みファイル名を取得する.<br>
	 * 　該当がなければinit.xmlを返す
	 * 
	 * @return init読み込みファイル名
	 */
	public String getInitFileName() {
		// The note text under file/header names the init file. "DOCUMENT ID" or "note", in any
		// case, falls back to "init.xml", while any other text, including an empty string, is
		// returned unchanged. For example, "custom.xml" gives "custom.xml" and "NOTE" gives
		// "init.xml".
		Element note_elem = DOMUtil.getDeepChild(root, new String[] { "file", "header" }, "note");

		if (note_elem != null) {
			String initFileName = note_elem.getText();
			if (initFileName.equalsIgnoreCase("DOCUMENT ID") || initFileName.equalsIgnoreCase("note")) {
				return "init.xml";
			} else {
				return initFileName;
			}
		}
		return "init.xml";
	}

	/**
	 * タグ文字列を元にXMLエレメントを作成する.<br>
	 * 「&lt;」「&gt;」「/」「 」「=」「"」を区切り文字とし属性文字列に変換する
	 * 
	 * @param tagStr タグ文字列
	 * @return XMLエレメント
	 */
	private Element tagStr2Element(String tagStr) {
		// Delimiters are dropped, so the first token becomes the element name and later tokens
		// alternate attribute name then value. For example, <ph ctype="x-b" id="1"/> gives ph with
		// ctype=x-b and id=1. A value containing a space or slash splits, as in a="p q", which
		// sets a=p and leaves q as a name with no value, which is dropped. An empty value ""
		// produces no token, so the next name is taken as the value. No tokens returns null.
		final String delimStr = "<>/ =\"";
		StringTokenizer tok = new StringTokenizer(tagStr, delimStr);

		String str;

		int mode = 0;
		Element retElement = null;
		String attrName = "";

		while (tok.hasMoreTokens()) {
			str = tok.nextToken();

			switch (mode) {
				case 0: // Create Element

					retElement = new Element(str);
					mode = 1;
					break;

				case 1: // 属性名
					attrName = str;
					mode = 2;
					break;

				case 2: // 属性値
					retElement.setAttribute(attrName, str);
					mode = 1;
					break;
			}
		}

		return retElement;
	}

	/**
	 * XMLエスケープされた文字列を通常の文字列に変換する
	 * 
	 * @param str 該当文字列
	 * @return 文字列
	 */
	private String xmlstr2str(String str) {
		// &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<". Other entities
		// such as &quot; are left as they are.
		str = str.replaceAll("&gt;", ">");
		str = str.replaceAll("&lt;", "<");
		str = str.replaceAll("&amp;", "&");

		return str;
	}

	/**
	 * 文字列を元にノードリストを作成する.
	 * 
	 * @param str 文字列
	 * @return ノードリスト
	 */
	public List string2nodelist(String str) {
		// A two-state scanner: mode 0 copies text up to the next '<' and unescapes it, and mode 1
		// examines the tag starting at index. While isChildNode is true, text goes into the open
		// element elem instead of the result list. For example, a &lt; b<ph id="1"/>c gives
		// Text("a < b"), ph id=1, Text("c"). Input that starts with '<' produces an empty Text
		// first.
		List nlv = new Vector();
		try {
			int index = 0, mode = 0;
			String tag = "";
			Element elem = null;
			boolean isChildNode = false;
			while (index < str.length()) {
				switch (mode) {
					case 0: // テキスト部分
						int tagbegin = str.indexOf("<", index);
						if (tagbegin < 0) {
							tagbegin = str.length();
						}

						String text = str.substring(index, tagbegin);
						text = xmlstr2str(text);
						if (isChildNode) {
							elem.addContent(text);
						} else {
							nlv.add(new Text(text));
						}

						mode = 1;
						index = tagbegin;
						break;
					case 1:

						int startpos = index;
						int endpos = str.indexOf(">", startpos);
						if (endpos >= 0) {
							tag = str.substring(startpos, endpos + 1);
						} else {
							tag = "";
						}
						// Inside an open child, the next tag that ends with '>' closes it whatever
						// its name. For example, <bpt id="1">&lt;b&gt;</bpt>x gives a bpt element
						// with text "<b>" followed by Text("x").
						if (isChildNode && endpos >= 0) {
							// 子の終わり
							isChildNode = false;
						} else if (tag.startsWith("<ph ")
								|| tag.startsWith("<x ")
								|| tag.startsWith("<bpt ")
								|| tag.startsWith("<ept ")
								|| tag.startsWith("<it ")) {
							// A tag ending in "/>" is empty and leaves no child open; otherwise
							// the element stays open to collect the following text.
							if (str.charAt(endpos - 1) == '/') {
								isChildNode = false;
								elem = tagStr2Element(tag);
								nlv.add(elem);
							} else {
								isChildNode = true;
								elem = tagStr2Element(tag);
								nlv.add(elem);
							}
						} else {
							// Any other '<', such as an unknown tag or one with no '>', is kept as
							// a literal "<" and scanning resumes just after it. For example, "a<b"
							// gives Text("a"), Text("<"), Text("b").
							endpos = startpos;
							if (isChildNode) {
								elem.addContent("<");
							} else {
								nlv.add(new Text("<"));
							}
						}
						mode = 0;
						index = endpos + 1;
						break;
				}
			}
		} catch (StringIndexOutOfBoundsException exc) {
			// Parsing stops at this exception, and the nodes gathered so far are still returned.
			System.out.println("ERROR : " + str);
		}
		return nlv;
	}

	/**
	 * マークノードをマージする.<br>
	 * 文字列の前後にマークタグの内容を付与させる
	 * 
	 * @param head マークタグの開始エレメント
	 * @param trail マークタグの終了エレメント
	 * @param target セグメントノードリスト
	 * @return マークタグ付きのセグメントノードリスト
	 */
	public List mergeMarkNode(Element head, Element trail, List target) {

		// Copies made by DOMUtil.clone are inserted instead of the originals. Head content goes at
		// the front, with i++ keeping its order, and trail content is appended. The target list is
		// modified in place and also returned.
		if (head != null) {
			List head_list = head.getContent();
			Iterator iterator = head_list.iterator();

			int i = 0;
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				obj = DOMUtil.clone(obj);
				target.add(i++, obj);
			}
		}

		if (trail != null) {
			List trail_list = trail.getContent();
			Iterator iterator = trail_list.iterator();
			int i = 0;
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				obj = DOMUtil.clone(obj);
				target.add(obj);
			}
		} else {
			return target;
		}
		return target;
	}

	/**
	 * 削除不可エレメントかどうかチェックする.<br>
	 * 
	 * <pre>
	 * 削除不可エレメントは以下の通り
	 * 「ph」
	 * </pre>
	 * 
	 * @param elem 削除不可エレメント
	 * @return true:削除不可 false:削除可能
	 */
	private boolean isUndeleteableNode(Element elem) {

		// Only ph counts as undeletable. bpt, ept, it and x are treated like text when finding the
		// text boundaries below.
		if (elem.getName().equals("ph")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 最初の文字キャラクタの場所を求める.
	 * 
	 * @param sourceList 原文リスト
	 * @return 最初の文字キャラクタの場所
	 */
	private int getStartTextIndex(List sourceList) {
		// Returns the index of the first item that is not a ph element, or -1 when the list is
		// empty or holds only ph. For example, [ph, ph, Text, ph] gives 2, and getEndTextIndex
		// gives 2 for it as well.
		int startTextIndex = -1;

		Object obj;
		Iterator iterator = sourceList.iterator();

		int i = 0;
		while (iterator.hasNext()) {
			obj = iterator.next();

			if (!(obj instanceof Element)) {
				startTextIndex = i;
				break;
			} else if (!isUndeleteableNode((Element) obj)) {
				startTextIndex = i;
				break;
			}
			i++;
		}
		return startTextIndex;
	}

	/**
	 * 最後の文字キャラクタの場所を求める.
	 * 
	 * @param sourceList 原文リスト
	 * @return 最後の文字キャラクタの場所
	 */
	private int getEndTextIndex(List sourceList) {
		int endTextIndex = -1;

		Object obj;
		// sourceListからfind
		int i;
		for (i = sourceList.size() - 1; i >= 0; i--) {
			obj = sourceList.get(i);

			if (!(obj instanceof Element)) {
				endTextIndex = i;
				break;
			} else if (!isUndeleteableNode((Element) obj)) {
				endTextIndex = i;
				break;
			}
		}
		return endTextIndex;
	}

	/**
	 * 文字キャタラクタ以前のフォーマットタグリストを取得する.
	 * 
	 * @param sourceList 原文リスト
	 * @return 文字キャタラクタ以前のフォーマットタグリスト
	 */
	private List getBeforeFormat(List sourceList) {
		// Collects the leading run of ph elements and stops at the first other item. For [ph, ph,
		// Text, ph] the result is the first two ph.
		List newList = new Vector();
		Object obj;
		// sourceListからfind
		Iterator iterator = sourceList.iterator();
		while (iterator.hasNext()) {
			obj = iterator.next();
			// Element型でtag <ph>の時だけ処理する
			if (obj instanceof Element) {
				// ph
				if (isUndeleteableNode((Element) obj)) {
					Element obj_element = (Element) obj;
					newList.add(obj_element);
				} else {
					break;
				}
			} else {
				break;
			}
		}
		return newList;
	}

	/**
	 * 文字列の間にフォーマットタグリストを取得する.
	 * 
	 * @param sourceList 原文リスト
	 * @return 文字キャタラクタの間にフォーマットタグリスト
	 */
	private List getInFormat(List sourceList) {
		int startTextIndex;
		int endTextIndex;
		List newList = new Vector();
		Object obj;
		startTextIndex = getStartTextIndex(sourceList);
		endTextIndex = getEndTextIndex(sourceList);
		// Equal bounds mean a single text position or -1 for both, so there is nothing in between.
		// For [ph, Text, ph, Text, ph] the bounds are 1 and 3, and only the ph at 2 is returned.
		if (startTextIndex != endTextIndex) {

			for (int i = startTextIndex + 1; i < endTextIndex; i++) {
				obj = sourceList.get(i);
				if (obj instanceof Element) {
					if (isUndeleteableNode((Element) obj)) {
						newList.add((Element) obj);
					}
				}
			}
		}

		return newList;
	}

	/**
	 * フォーマットタグリストの後ろ部分の取得.
	 * 
	 * @param sourceList 原文リスト
	 * @return フォーマットタグリストの後ろ部分
	 */
	private List getAfterFormat(List sourceList) {
		Object obj;
		List newList = new Vector();
		int i;
		// sourceListからfind
		for (i = sourceList.size() - 1; i >= 0; i--) {
			obj = sourceList.get(i);
			if (obj instanceof Element) {
				// ph
				if (isUndeleteableNode((Element) obj)) {
					// Inserting at 0 while scanning backward keeps the original order.
					newList.add(0, obj);
				} else {
					break;
				}
			} else {
				break;
			}
		}
		return newList;
	}

	/**
	 * bpt,eptタグが含まれているかチェックする.
	 * 
	 * @param maskList チェック対象リスト
	 * @return true:含まれている false:含まれていない
	 */
	private boolean isContainFormatTag(List maskList) {
		Object obj;

		Iterator i = maskList.iterator();
		while (i.hasNext()) {
			obj = i.next();

			if (obj instanceof Element) {
				String tagname = ((Element) obj).getName();
				// Only bpt and ept count; it and x do not.
				if (tagname.equals("bpt") || tagname.equals("ept")) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 原文と訳文のタグを合成して、新しい訳文リスト取得.<br>
	 * 「原文 before format」,「訳文ー非削除タグを原文 in formatで置き換えたもの」,「原文 after format」の3つを合成する.
	 * 
	 * @param sourceList 原文リスト
	 * @param targetList 訳文リスト
	 * @return 合成された新しい訳文リスト
	 */
	public List synchronizeTags(List sourceList, List targetList) {

		// <bpt>,<ept>があるかチェック
		boolean isExistFormat = isContainFormatTag(sourceList);

		// Worked case: source [ph1, "Hello ", ph2, "world", ph3] and target ["Monde ", ph9,
		// "bonjour"] give before [ph1], in [ph2] and after [ph3]. ph9 is replaced by ph2,
		// producing [ph1, "Monde ", ph2, "bonjour", ph3]. The source ph objects themselves go into
		// the result, not copies.
		List srcBeforeList = getBeforeFormat(sourceList);
		List inMaskList = getInFormat(sourceList);
		List srcAfterList = getAfterFormat(sourceList);

		getInFormat(targetList);
		int targetlen = targetList.size();

		int startTextTarget;
		int endTextTarget;
		startTextTarget = getStartTextIndex(targetList);
		endTextTarget = getEndTextIndex(targetList);

		List tmpList = new Vector(srcBeforeList);
		Object obj;
		int mi = 0, inlen = inMaskList.size();
		// A target with no non-ph item has startTextTarget -1, so the result holds only the
		// source's ph sets. Target ph outside the start..end span are dropped in favour of the
		// source's before and after lists.
		if (startTextTarget >= 0) {
			// targetListからfind
			for (int i = startTextTarget; i <= endTextTarget; i++) {
				obj = targetList.get(i);

				if (obj instanceof Element) {
					if (isUndeleteableNode((Element) obj)) {
						// Target ph beyond the number of source inner ph are dropped.
						if (mi < inlen) {
							tmpList.add(inMaskList.get(mi));
							mi++;
						}
					} else {
						// source based; an x (paragraph of the skeleton) is always kept
						if (isExistFormat || ((Element) obj).getName().equals("x")) {
							tmpList.add((Element) obj);
						}
					}
				} else {
					tmpList.add(obj);
				}
			}

		}

		// 訳文で使われなかった原文の非削除タグを追加する
		for (int i = mi; i < inlen; i++) {

			tmpList.add((Element) inMaskList.get(i));
		}
		targetlen = srcAfterList.size();
		for (int i = 0; i < targetlen; i++) {

			tmpList.add((Element) srcAfterList.get(i));
		}
		return tmpList;
	}

	/**
	 * 一致率を取得する.
	 * 
	 * @param targetElem 訳文のエレメント
	 * @return 一致率を数字
	 */
	public int getMatchQuality(Element targetElem) {
		// The target must have a parent element, or parent is null here. Under alt-trans,
		// match-quality has its fraction stripped, so "87.5" becomes 87 and a missing attribute
		// gives 0; a value such as "87%" makes parseInt throw NumberFormatException. Any other
		// parent counts as an exact 100.
		Element parent = targetElem.getParentElement();
		String parentName = parent.getName();

		if (parentName.equals("alt-trans")) {

			String ml = parent.getAttributeValue("match-quality");
			if (ml != null) {
				ml = ml.replaceAll("\\..*", "");
				return Integer.parseInt(ml);
			}
			return 0;
		}
		return 100;
	}

	/**
	 * 一致種別を取得する.
	 * 
	 * @param targetelem 訳文のエレメント
	 * @return 一致種別を数字
	 */
	public int getMatchType(Element targetelem) {

		Element parent = targetelem.getParentElement();
		int type = 0;
		String parentName = parent.getName();

		if (parentName.equals("alt-trans")) {

			// Returns 1 only when the alt-trans has a prop-group/prop with prop-type segnum whose
			// text is exactly "2"; every other case gives 0.
			Element xliffelm = DOMUtil.getDeepChildWithAttr(parent, new String[] { "prop-group" }, "prop", "prop-type",
					"segnum");
			if (xliffelm != null) {
				String ml = xliffelm.getText();
				if (ml.equals("2")) {
					type = 1;
				}
			}
		}
		return type;
	}

	/**
	 * インラインタグのみを抽出する.
	 * 
	 * @param list 原文または訳文のリスト
	 * @return インラインタグのみのリスト
	 */
	public List filterInlineTags(List list) {
		// Keeps only Element items, in order and as the same objects; text and other nodes are
		// dropped.
		Object obj;
		List remask_list = new Vector();
		// listからfind
		Iterator i = list.iterator();

		while (i.hasNext()) {
			obj = i.next();

			if (obj instanceof Element) {
				Element obj_element = (Element) obj;
				remask_list.add(obj_element);
			}
		}
		return remask_list;
	}

	/**
	 * オリジナルファイル名称を取得する.
	 * 
	 * @return オリジナルファイル名称
	 */
	public String getOrignalFileName() {
		String fililename = "";
		if (root != null) {
			Element fileelm = root.getChild("file");
			if (fileelm != null) {
				// Can return null when the first file element has no original attribute, since
				// JDOM returns null for a missing attribute.
				fililename = fileelm.getAttributeValue("original");
			}
		}
		return fililename;
	}

	/**
	 * 履歴数を取得する.
	 * 
	 * @return 履歴数
	 */
	public int getNumberOfHistory() {
		// createHeader writes one phase per header, so the count reflects how many headers or
		// phases exist along this path.
		List phase_list =
				DOMUtil.getDeepChildren(root, new String[] { "file", "header", "phase-group" }, "phase");
		return phase_list.size();
	}

	/**
	 * 最初のツール名称を取得する.
	 * 
	 * @return 最初のツール名称
	 */
	public String getFirstTool() {
		List phase_list =
				DOMUtil.getDeepChildren(root, new String[] { "file", "header", "phase-group" }, "phase");
		if (phase_list.size() > 0) {
			// First and last follow document order, so with a single phase getFirstTool and
			// getLastTool return the same tool.
			Element ele = (Element) phase_list.get(0);
			return ele.getAttributeValue("tool");
		}
		return "";
	}

	/**
	 * 最後のツール名称を取得する.
	 * 
	 * @return 最後のツール名称
	 */
	public String getLastTool() {
		List phase_list =
				DOMUtil.getDeepChildren(root, new String[] { "file", "header", "phase-group" }, "phase");
		if (phase_list.size() > 0) {
			Element ele = (Element) phase_list.get(phase_list.size() - 1);
			return ele.getAttributeValue("tool");
		}
		return "";
	}

	/**
	 * TMXファイルのエレメントをxliff形式にコンバートする.
	 * 
	 * @param targetList 訳文のリスト
	 * @return xliff形式のエレメントリスト
	 */
	public List tmxElem2Xliff(List targetList) {
		// Maps TMX inline elements to XLIFF: type becomes ctype and i becomes id. Only each
		// element's direct text is kept, so nested child elements are lost. Elements with other
		// names and non-Text nodes are dropped, while Text objects pass through as the same
		// instances. For example, <bpt i="1" type="bold">&lt;b&gt;</bpt> becomes bpt id="1"
		// ctype="bold" with text "<b>".
		Object obj;
		List newlist = new Vector();
		Iterator i = targetList.iterator();

		while (i.hasNext()) {
			obj = i.next();

			if (obj instanceof Element) {
				String xmlstring = ((Element) obj).getText();
				String elem_name = ((Element) obj).getName();
				if (elem_name.equals("ph")) {
					String ct = ((Element) obj).getAttributeValue("type");
					Element ph_elem = new Element("ph");
					if (ct != null) {
						ph_elem.setAttribute("ctype", ct);
					}
					ph_elem.addContent(xmlstring);
					newlist.add(ph_elem);
				} else if (elem_name.equals("it")) {
					String pos = ((Element) obj).getAttributeValue("pos");
					String ct = ((Element) obj).getAttributeValue("type");
					Element it_elem = new Element("it");
					// pos "begin" maps to "open", and any other value, "end" included, maps to
					// "close".
					it_elem.setAttribute("pos", pos.equals("begin") ? "open" : "close");
					it_elem.setAttribute("ctype", ct);
					it_elem.addContent(xmlstring);
					newlist.add(it_elem);
				} else if (elem_name.equals("bpt")) {
					String ct = ((Element) obj).getAttributeValue("type");
					String id = ((Element) obj).getAttributeValue("i");
					Element it_elem = new Element("bpt");
					it_elem.setAttribute("id", id);
					it_elem.setAttribute("ctype", ct);
					it_elem.addContent(xmlstring);
					newlist.add(it_elem);
				} else if (elem_name.equals("ept")) {
					String id = ((Element) obj).getAttributeValue("i");
					// ept gets only an id; no ctype is copied.
					Element it_elem = new Element("ept");
					it_elem.setAttribute("id", id);
					it_elem.addContent(xmlstring);
					newlist.add(it_elem);
				}
			} else if (obj instanceof Text) {
				newlist.add(obj);
			}
		}
		return newlist;
	}

	/**
	 * 承認済みの訳文リストを取得する.
	 * 
	 * @param fileelm fileエレメント
	 * @return 訳文リスト
	 */
	public List getNewTranslations(Element fileelm) {
		// Looks only at the first body of this file element. A missing body gives an empty list.
		Element body = fileelm.getChild("body");
		List list = new Vector();
		if (body == null) {
			return list;
		}
		List trans_list = body.getChildren("trans-unit");

		Iterator i = trans_list.iterator();

		while (i.hasNext()) {
			Element trelment = (Element) i.next();
			String approved = trelment.getAttributeValue("approved");
			if (approved == null) {
				approved = "";
			}
			// Approval is matched without regard to case, so "YES" counts; a missing attribute is
			// treated as "" and excluded.
			if (approved.equalsIgnoreCase("yes")) {
				list.add(trelment);
			}
		}
		return list;
	}

	/**
	 * データータイプの取得.
	 * 
	 * @return データータイプ
	 */
	public String getDataType() {
		// Uses the first file element, which must exist. A missing datatype attribute gives "".
		Element fileelm = root.getChild("file");
		String datatype = fileelm.getAttributeValue("datatype");
		if (datatype == null) {
			return "";
		}
		return datatype;
	}

	/**
	 * すべての子エレメントを消す.
	 */
	public void removeAllChildren() {
		// Removes everything below root; the root element itself remains.
		root.removeContent();
	}

	/**
	 * XML形式の取得.
	 * 
	 * @return XML形式
	 */
	public String getXMLType() {
		String type = "";

		// Scans the first file's header for prop-groups named "xmlformat" and returns the text of
		// the first prop there with prop-type "type". If none is found it returns "". createHeader
		// does not write this group.
		Element fileelm = root.getChild("file");
		if (fileelm == null) {
			return "";
		}
		Element header = fileelm.getChild("header");
		if (header == null) {
			return "";
		}
		List list = header.getChildren("prop-group");
		if (list == null) {
			return "";
		}
		Iterator i = list.iterator();

		while (i.hasNext()) {
			Element propgroup = (Element) i.next();
			String approved = propgroup.getAttributeValue("name");
			if (approved.equals("xmlformat")) {
				List proplist = propgroup.getChildren("prop");
				if (proplist == null) {
					return "";
				}
				Iterator ip = proplist.iterator();
				while (ip.hasNext()) {
					Element prop = (Element) ip.next();
					String proptag = prop.getAttributeValue("prop-type");
					if (proptag != null) {
						if (proptag.equals("type")) {
							type = prop.getText();
							return type;
						}
					}
				}
			}
		}
		return type;
	}

	/**
	 * formatの取得.
	 * 
	 * @return format
	 */
	public String getOrigFormat() {
		String type = "";

		// Same search as getXMLType, but it looks for prop-type "origformat".
		Element fileelm = root.getChild("file");
		if (fileelm == null) {
			return "";
		}
		Element header = fileelm.getChild("header");
		if (header == null) {
			return "";
		}
		List list = header.getChildren("prop-group");
		if (list == null) {
			return "";
		}
		Iterator i = list.iterator();

		while (i.hasNext()) {
			Element propgroup = (Element) i.next();
			String approved = propgroup.getAttributeValue("name");
			if (approved.equals("xmlformat")) {
				List proplist = propgroup.getChildren("prop");
				if (proplist == null) {
					return "";
				}
				Iterator ip = proplist.iterator();
				while (ip.hasNext()) {
					Element prop = (Element) ip.next();
					String proptag = prop.getAttributeValue("prop-type");
					if (proptag != null) {
						if (proptag.equals("origformat")) {
							type = prop.getText();
							return type;
						}
					}
				}
			}
		}
		return type;
	}

	/**
	 * iniファイル名称の取得.
	 * 
	 * @return iniファイル名称
	 */
	public String getIniFile() {
		String type = "";

		// Same search again, for prop-type "iniFile"; the match is case-sensitive.
		Element fileelm = root.getChild("file");
		if (fileelm == null) {
			return "";
		}
		Element header = fileelm.getChild("header");
		if (header == null) {
			return "";
		}
		List list = header.getChildren("prop-group");
		if (list == null) {
			return "";
		}
		Iterator i = list.iterator();

		while (i.hasNext()) {
			Element propgroup = (Element) i.next();
			String approved = propgroup.getAttributeValue("name");
			if (approved.equals("xmlformat")) {
				List proplist = propgroup.getChildren("prop");
				if (proplist == null) {
					return "";
				}
				Iterator ip = proplist.iterator();
				while (ip.hasNext()) {
					Element prop = (Element) ip.next();
					String proptag = prop.getAttributeValue("prop-type");
					if (proptag != null && proptag.equals("iniFile")) {
						type = prop.getText();
						return type;
					}
				}
			}
		}
		return type;
	}

}
