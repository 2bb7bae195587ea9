/*
 * Holds string constants only: identifiers of converters and tools, their version texts, setting
 * keys and key prefixes for HTML, XML, SGML, RTF and segmenter settings, and a default encoding
 * name. Every field is public static final with a literal value. Java therefore copies these
 * values into the classes that use them, and a changed value reaches those classes only once they
 * are recompiled.
 */
package com.fentanix.eaglememex.util;

public class TTConstants {
    public static final String CONVERTERS = "CONVERTERS";

    public static final String DirectTranslate = "DIRECTTRANSLATE";
	public static final String DirectTranslateVersion = "1.0 from 12.02.2006";
	
	public static final String CONVERTERS_VERSION = "version 1.6.8 from 28-07-2003";

    public static final String SGML2XLIFF = "SGML2XLIFF";

    public static final String XML2XLIFF = "XML2XLIFF";

    public static final String PHP2XLIFF = "PHP2XLIFF";

    public static final String HTML2XLIFF = "HTML2XLIFF";

    public static final String XLIFF2SGML = "XLIFF2SGML";

    /**
     * Like most *_VERSION values this starts with a space, so appending it straight to its name
     * constant leaves a space between them; CONVERTERS_VERSION, DirectTranslateVersion and
     * PT_VERSION have no leading space.
     */
    public static final String SGML2XLIFF_VERSION = " version 1.6.8 from 28-07-2003";

    public static final String XLIFF2SGML_VERSION = " version 1.6.8 from 28-07-2003";

    public static final String PLAINTEXT2XLIFF = "PLAINTEXT2XLIFF";

    public static final String XLIFF2PLAINTEXT = "XLIFF2PLAINTEXT";

    public static final String PLAINTEXT2XLIFF_VERSION = " version 1.6.8 from 28-07-2003";

    public static final String XLIFF2PLAINTEXT_VERSION = " version 1.6.8 from 28-07-2003";

    public static final String RTF2XLIFF = "RTF2XLIFF";

    public static final String XLIFF2RTF = "XLIFF2RTF";

    public static final String RTF2XLIFF_VERSION = " version 1.6.8 from 28-07-2003";

    public static final String XLIFF2RTF_VERSION = " version 1.6.8 from 28-07-2003";

    public static final String SEGMENTER = "SEGMENTER";

    public static final String SEGMENTER_VERSION = " version 1.6.8 from 28-07-2003";

    public static final String TM = "TM";

    public static final String TM_VERSION = " version 1.6.8 from 28-07-2003";

    public static final String PT = "PT";

    public static final String PT_VERSION = "PT version 1.0.0 from 01-10-2003";

    /**
     * Ends in a dot, as do the other PATTERN_ and INIT_ values except INIT_RTF and INIT_SEGMENTER,
     * which are whole keys ending in default.
     */
    public static final String PATTERN_HTML = "pattern.html.";

    public static final String INIT_HTML = "init.html.";

    public static final String PATTERN_XML = "pattern.xml.";

    public static final String INIT_XML = "init.xml.";

    public static final String PATTERN_SGML = "pattern.sgml.";

    public static final String INIT_SGML = "init.sgml.";

    public static final String INIT_RTF = "init.rtf.default";

    public static final String INIT_SEGMENTER = "init.segmenter.default";

    /**
     * Java accepts CP1252 as a charset name, in any letter case, for the Windows Latin-1 code
     * page.
     */
    public static final String ENCODING_DEFAULT = "CP1252";
    
    public static final String MIF2XLIFF = "MIFF2XLIFF";

    public static final String XLIFF2MIF = "XLIFF2MIF";

    public static final String MIF2XLIFF_VERSION = " version 1.0.0 from 05-11-2003";

    public static final String XLIFF2MIF_VERSION = " version 1.0.0 from 05-11-2003";

}
