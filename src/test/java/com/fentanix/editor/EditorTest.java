/*
 * Drives the dialogs of the editor's main window through SWT as a user would, then checks the
 * files and memories their work leaves. start() builds the class's shared state once: a copy of
 * the program's properties pointing the database into the temporary folder, a user.home of its
 * own, the display and the main window. Each test opens a dialog through choose() or an Editor
 * method, finds it by title with dialog() and its fields with controls(). It presses buttons with
 * press(), which closes each message box with Enter and returns its text. stop() undoes the
 * property and home changes and removes ./skl when the run made it.
 */
package com.fentanix.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentanix.eaglememex.util.EMXProperties;
import com.fentanix.eaglememex.util.LogPrint;
import com.fentanix.tm.CreateDatabase;
import com.fentanix.tm.wktm.WkTmxDb;
import com.fentanix.util.Messages;

import de.misanor.models.applicationmodel.guimodel.support.StyledTextWithDragAndDropSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each dialog opened from the menu of the main window, its fields filled and its button pressed
 * as a user does, on one display (run under xvfb-run where there is no screen).
 */
public class EditorTest {

	/**
	 * One folder serves the whole class, since the properties, home and database folders made in
	 * start() are used by every test; tests use distinct file names so they do not collide.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every test and helper posts to this display; stop() disposes it.
	 */
	private static Display display;

	private static Shell window;

	/**
	 * The folder passed to createWindow; memories that CreateDatabase makes here are the ones the
	 * dialogs' memory combos offer.
	 */
	private static String location;

	private static String home;

	/**
	 * Whether ./skl was there before the run, so stop() deletes only a folder the run made.
	 */
	private static boolean sklExisted;

	@BeforeClass
	public static void start() throws Exception {
		// the settings of the program, with the memories in the temporary folder
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(EMXProperties.DEFAULT_PROPERTIES_FILE);
		props.load(in);
		in.close();
		// Every memory the tests create lands in a fresh db folder; the value ends with a
		// separator.
		props.setProperty("database.path", tmp.newFolder("db").getPath() + File.separator);
		File file = tmp.newFile("test.properties");
		FileOutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
		// Loads the copy with the redirected database path; stop() goes back to the default file
		// through getInstance.
		new EMXProperties(file.getPath());

		display = Display.getDefault();
		// the settings of the dialogs (Editor.returnConfigFile) in a home of the test
		home = System.getProperty("user.home");
		// Set before createWindow, so no dialog settings are read from or written to the real
		// home.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		// the log of the conversions, as the start opens it
		LogPrint.setLogFile(new File(tmp.getRoot(), "editor.log").getPath());
		LogPrint.close();
		// Checked before the window exists, so a folder the dialogs make during the run is not
		// taken for one that was already there.
		sklExisted = new File("skl").exists();

		// Set before the window is built and cleared again in stop(), so Editor works on the
		// test's display.
		Editor.display = display;
		location = tmp.newFolder("lists").getPath();
		window = Editor.createWindow(location);
		window.open();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Disposing the display also disposes the main window and every shell still open on it.
		display.dispose();
		Editor.display = null;
		System.setProperty("user.home", home);
		EMXProperties.getInstance(EMXProperties.DEFAULT_PROPERTIES_FILE);
		// the dialogs keep their temporary files in ./skl
		File skl = new File("skl");
		// Only the files directly in skl are deleted, then the folder itself.
		if (!sklExisted && skl.isDirectory()) {
			for (File f : skl.listFiles())
				f.delete();
			skl.delete();
		}
	}

	/**
	 * One plaintext unit whose German target is what reverse conversion writes; the reverse tests
	 * expect exactly that sentence, with no line end.
	 */
	private static final String XLIFF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xliff version=\"1.1\"><file source-language=\"en\" datatype=\"plaintext\" original=\"en.txt\">"
			+ "<header><phase-group><phase phase-name=\"1\" process-name=\"pre-process\" tool=\"PLAINTEXT2XLIFF\"/></phase-group>"
			+ "<prop-group name=\"encoding\"><prop prop-type=\"encoding\">UTF-8</prop></prop-group></header>"
			+ "<body><trans-unit id=\"1\"><source xml:lang=\"en\">The house is red.</source>"
			+ "<target xml:lang=\"de\">Das Haus ist rot.</target></trans-unit></body></file></xliff>\n";

	@Test
	public void alignProjectsWritesTheTmxOfEachPair() throws Exception {
		File en = write("en.txt", "The house is red. The dog sleeps.\n\nA new paragraph.\n");
		File de = write("de.txt", "Das Haus ist rot. Der Hund schläft.\n\nEin neuer Absatz.\n");
		File tmx = new File(tmp.getRoot(), "en-de.tmx");
		File project = write("align.xlp", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<alignment-project srcLanguage=\"en\" tgtLanguage=\"de\"><file><source>" + en + "</source>"
				+ "<srcenc>UTF-8</srcenc><target>" + de + "</target><tgtenc>UTF-8</tgtenc><tmx>" + tmx + "</tmx></file>"
				+ "</alignment-project>\n");

		choose("AlignFiles");
		Shell dialog = dialog("AlignFiles");
		// The project path goes into the dialog's first drag-and-drop text field.
		controls(dialog, StyledTextWithDragAndDropSupport.class).get(0).setText(project.getPath());
		check(button(dialog, "ButtonNormalAlignment"));
		// Exactly one message box is expected, the completion message in the program's language.
		assertEquals(Arrays.asList(Messages.getString("Alignment_completed")), press(button(dialog, "AlignFiles")));
		dialog.close();

		// Whitespace is collapsed so the check holds however the TMX is indented; the id props may
		// hold any text, but the second sentences of both files must share a unit.
		assertTrue(read(tmx).replaceAll("\\s+", " ").matches(".*<tuv xml:lang=\"en\"> <prop type=\"id\">[^<]*</prop> "
				+ "<seg>The dog sleeps\\.</seg> </tuv> <tuv xml:lang=\"de\"> <prop type=\"id\">[^<]*</prop> "
				+ "<seg>Der Hund schläft\\.</seg>.*"));
		// the options of the run are kept in the project
		assertTrue(read(project).contains("NormalAlignment=\"true\""));
	}

	/**
	 * The project file the user names does not exist yet; a file is added through the details
	 * dialog.
	 */
	@Test
	public void projectConfigurationSavesTheProject() throws Exception {
		File project = new File(tmp.getRoot(), "new.xlp");
		// Opened by a direct call rather than through the Tools menu.
		Editor.projectConfiguration(project.getPath());
		Shell dialog = dialog("Project_Configuration");
		List<Combo> combos = controls(dialog, Combo.class);
		select(combos.get(0), "en English");
		select(combos.get(1), "de German");
		// Add opens the details dialog; fill() saves it, which adds the file to the project.
		press(button(dialog, "Add"));
		Shell details = dialog("Project_Details");
		fill(details, "/p/a.txt", "/p/a.txt.xlf", "/p/a.de.txt");
		dialog.close();

		// UTF-8 and ISO-8859-1 are the code pages fill() chose in the details dialog's two combos;
		// the source element may carry attributes.
		assertTrue(read(project).matches("(?s).*<xlfedit-project srcLanguage=\"en\" tgtLanguage=\"de\"><file>"
				+ "<source [^>]*>/p/a.txt</source><srcenc>UTF-8</srcenc><xliff>/p/a.txt.xlf</xliff>"
				+ "<target>/p/a.de.txt</target><tgtenc>ISO-8859-1</tgtenc></file></xlfedit-project>.*"));
	}

	@Test
	public void alignmentProjectConfigurationSavesTheProject() throws Exception {
		File project = new File(tmp.getRoot(), "new-align.xlp");
		Editor.alignmentProjectConfiguration(project.getPath());
		Shell dialog = dialog("Alignment_Project_Configuration");
		List<Combo> combos = controls(dialog, Combo.class);
		select(combos.get(0), "en English");
		select(combos.get(1), "fr French");
		press(button(dialog, "Add"));
		fill(dialog("Alignment_Project_Details"), "/p/en.txt", "/p/fr.txt", "/p/en-fr.tmx");
		dialog.close();

		assertTrue(read(project).matches("(?s).*<alignment-project srcLanguage=\"en\" tgtLanguage=\"fr\"><file>"
				+ "<source [^>]*>/p/en.txt</source><srcenc>UTF-8</srcenc><target [^>]*>/p/fr.txt</target>"
				+ "<tgtenc>ISO-8859-1</tgtenc><tmx>/p/en-fr.tmx</tmx></file></alignment-project>.*"));
	}

	/**
	 * Edit shows the paths of the pair as they are stored, and Save keeps them.
	 */
	@Test
	public void alignmentProjectConfigurationEditsThePair() throws Exception {
		File project = new File(tmp.getRoot(), "edit-align.xlp");
		Editor.alignmentProjectConfiguration(project.getPath());
		Shell dialog = dialog("Alignment_Project_Configuration");
		press(button(dialog, "Add"));
		fill(dialog("Alignment_Project_Details"), "/p/en.txt", "/p/fr.txt", "/p/en-fr.tmx");
		// The added row is selected first, so Edit opens that pair.
		controls(dialog, Table.class).get(0).select(0);
		press(button(dialog, "Edit"));
		Shell details = dialog("Alignment_Project_Details");
		List<Text> texts = controls(details, Text.class);
		assertEquals("/p/en.txt /p/fr.txt /p/en-fr.tmx", texts.get(0).getText() + " " + texts.get(1).getText() + " " + texts.get(2).getText());
		assertEquals(Collections.emptyList(), press(button(details, "Save")));
		dialog.close();

		assertTrue(read(project).matches("(?s).*>/p/en.txt</source>.*>/p/fr.txt</target>.*<tmx>/p/en-fr.tmx</tmx>.*"));
	}

	@Test
	public void reverseProjectsWritesTheTargetDocuments() throws Exception {
		File xliff = write("rp.xlf", XLIFF);
		File target = new File(tmp.getRoot(), "rp.de.txt");
		File project = write("rp.xlp", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xlfedit-project srcLanguage=\"en\" tgtLanguage=\"de\"><file><source>en.txt</source><srcenc>UTF-8</srcenc>"
				+ "<xliff>" + xliff + "</xliff><target>" + target + "</target><tgtenc>UTF-8</tgtenc></file></xlfedit-project>\n");

		choose("Reverse_convert_Project");
		Shell dialog = dialog("Reverse_convert_Project");
		controls(dialog, StyledText.class).get(0).setText(project.getPath());
		assertEquals(Arrays.asList(Messages.getString("Conversion_completed")), press(button(dialog, "Reverse_Project_Files")));
		dialog.close();

		assertEquals("Das Haus ist rot.", read(target));
	}

	/**
	 * The translations are also stored in a memory of the list.
	 */
	@Test
	public void reverseDirectoryWritesTheDocumentsAndStoresTheTranslations() throws Exception {
		File dir = tmp.newFolder("xliff");
		Files.write(new File(dir, "a.xlf").toPath(), XLIFF.getBytes("UTF-8"));
		// The memory is made in location with the same first four values that open it through
		// WkTmxDb below; the test expects 0 in the first place of the result.
		assertEquals("0", CreateDatabase.run(new String[] { "mem", "sa", "", "h2", "", "", "", location, "" }).get(0));

		Shell dialog = reverseDirectory(dir);
		check(button(dialog, "Store_Translation"));
		// The dialog's fourth combo lists the memories, and it offers mem because mem was created
		// in location.
		select(controls(dialog, Combo.class).get(3), "mem");
		assertEquals(Arrays.asList(Messages.getString("Conversion_completed")), press(button(dialog, "Reverse_Directory_Files")));
		dialog.close();

		assertEquals("Das Haus ist rot.", read(new File(dir, "a.xlf.txt")));
		WkTmxDb db = new WkTmxDb("mem", "sa", "", "h2");
		// A hit for the English segment in the en to de direction shows that the pair was stored.
		Stack found = db.searchentryfuzzy("<seg>The house is red.</seg>", "en", "de", 100, 0);
		db.close();
		assertEquals(1, found.size());
		// Each hit is itself a Stack, whose text includes the stored German seg.
		assertTrue(((Stack) found.get(0)).toString().contains("<seg>Das Haus ist rot.</seg>"));
	}

	/**
	 * A file that cannot be converted back is told of when the run ends; the others are written.
	 */
	@Test
	public void reverseDirectoryTellsOfAFileThatFails() throws Exception {
		File dir = tmp.newFolder("failing");
		Files.write(new File(dir, "a.xlf").toPath(), XLIFF.getBytes("UTF-8"));
		// b.xlf is not XLIFF at all; a.xlf must still be converted, and only one error box
		// appears, when the run ends.
		Files.write(new File(dir, "b.xlf").toPath(), "no XLIFF".getBytes("UTF-8"));

		Shell dialog = reverseDirectory(dir);
		assertEquals(Arrays.asList(Messages.getString("Error_Converting_Document")), press(button(dialog, "Reverse_Directory_Files")));
		dialog.close();

		assertEquals("Das Haus ist rot.", read(new File(dir, "a.xlf.txt")));
	}

	/**
	 * @return the Reverse Convert Directory dialog on the folder, for German in UTF-8
	 */
	private static Shell reverseDirectory(File dir) {
		choose("Reverse_convert_Directory");
		Shell dialog = dialog("Reverse_convert_Directory");
		controls(dialog, StyledText.class).get(0).setText(dir.getPath());
		List<Combo> combos = controls(dialog, Combo.class);
		select(combos.get(0), "de German");
		select(combos.get(1), "UTF-8");
		return dialog;
	}

	@Test
	public void importTmxStoresTheUnitsInTheMemory() throws Exception {
		File tmx = write("import.tmx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\"><header creationtool=\"t\" "
				+ "creationtoolversion=\"1\" segtype=\"sentence\" o-tmf=\"t\" adminlang=\"en\" srclang=\"en\" datatype=\"plaintext\"/>\n"
				+ "<body>\n<tu><tuv xml:lang=\"en\"><seg>The cat sleeps.</seg></tuv><tuv xml:lang=\"de\"><seg>Die Katze schläft.</seg></tuv></tu>\n</body></tmx>\n");
		// A separate memory, so the import count is not mixed with units that other tests store.
		assertEquals("0", CreateDatabase.run(new String[] { "imported", "sa", "", "h2", "", "", "", location, "" }).get(0));

		choose("Import_TMX");
		Shell dialog = dialog("Import_TMX");
		controls(dialog, Text.class).get(0).setText(tmx.getPath());
		select(controls(dialog, Combo.class).get(0), "imported");
		// The one tu is read and stored, and none counts as a duplicate, since the memory starts
		// empty.
		assertEquals(Arrays.asList("1 translation units read, 1 stored, 0 duplicates"), press(button(dialog, "Import_TMX")));
		dialog.close();

		WkTmxDb db = new WkTmxDb("imported", "sa", "", "h2");
		Stack found = db.searchentryfuzzy("<seg>The cat sleeps.</seg>", "en", "de", 100, 0);
		db.close();
		assertEquals(1, found.size());
	}

	@Test
	public void fileEncodeConverterReencodesTheFile() throws Exception {
		File latin = new File(tmp.getRoot(), "latin.txt");
		// The umlauts and ß are single bytes in ISO-8859-1 and two bytes each in UTF-8, so the
		// check below shows whether the file was re-encoded.
		Files.write(latin.toPath(), "Grüße aus Köln\n".getBytes("ISO-8859-1"));
		File utf8 = new File(tmp.getRoot(), "utf8.txt");

		choose("DocumentEncoder_conversion");
		Shell dialog = dialog("DocumentEncoder_conversion");
		List<StyledText> texts = controls(dialog, StyledText.class);
		texts.get(0).setText(latin.getPath());
		texts.get(1).setText(utf8.getPath());
		List<Combo> combos = controls(dialog, Combo.class);
		select(combos.get(0), "ISO-8859-1");
		select(combos.get(1), "UTF-8");
		// The output path is set again after both encodings are chosen, so the field holds
		// utf8.txt when the button is pressed.
		texts.get(1).setText(utf8.getPath());
		assertEquals(Collections.emptyList(), press(button(dialog, "Convert_to_encoding")));
		dialog.close();

		assertEquals("Grüße aus Köln\n", new String(Files.readAllBytes(utf8.toPath()), "UTF-8"));
	}

	/**
	 * The unknown code EN_us is recoded to en-US, chosen in the row of the code.
	 */
	@Test
	public void tmxLanguageCheckerWritesTheRecodedTmx() throws Exception {
		File tmx = write("mem.tmx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tmx SYSTEM \"tmx14.dtd\">\n"
				+ "<tmx version=\"1.4\"><header creationtool=\"t\" creationtoolversion=\"1\" segtype=\"sentence\" o-tmf=\"t\" "
				+ "adminlang=\"en\" srclang=\"EN_us\" datatype=\"plaintext\"/>\n<body>\n<tu><tuv xml:lang=\"EN_us\"><seg>One</seg></tuv>"
				+ "<tuv xml:lang=\"de\"><seg>Eins</seg></tuv></tu>\n</body>\n</tmx>\n");

		choose("CheckTMXLanguages");
		Shell dialog = dialog("CheckTMXLanguages");
		controls(dialog, StyledText.class).get(0).setText(tmx.getPath());
		press(button(dialog, "CheckTMX"));
		// The table holds one combo for each language code it cannot place; only EN_us is unknown
		// here, since de is accepted.
		List<Combo> combos = controls(controls(dialog, Table.class).get(0), Combo.class);
		assertEquals(1, combos.size());
		combos.get(0).select(combos.get(0).indexOf("en-US English (United States)"));
		assertEquals(Collections.emptyList(), press(button(dialog, "RecodeTMX")));
		dialog.close();

		String recoded = read(new File(tmp.getRoot(), "mem.recode.tmx"));
		assertTrue(recoded.contains("<tuv xml:lang=\"en-US\"><seg>One</seg></tuv><tuv xml:lang=\"de\"><seg>Eins</seg></tuv>"));
	}

	@Test
	public void validateXmlFileShowsTheValidationMessage() throws Exception {
		// The inline DTD requires a to hold one b, so an a that holds c fails validation, and the
		// message names c.
		File xml = write("bad.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE a [<!ELEMENT a (b)><!ELEMENT b EMPTY>]>\n<a><c/></a>\n");

		choose("XMLValidateDialog");
		Shell dialog = dialog("XMLValidateDialog");
		controls(dialog, StyledText.class).get(0).setText(xml.getPath());
		press(button(dialog, "XMLValidateDialog"));
		// The result appears in the dialog's first Text control, not in a message box.
		String result = controls(dialog, Text.class).get(0).getText();
		dialog.close();

		assertTrue(result, result.startsWith("Valid = false\n"));
		assertTrue(result, result.contains("\"c\""));
	}

	private static File write(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Chooses the item of the Tools menu of the main window.
	 */
	private static void choose(String key) {
		// Item 0 of the menu bar is the Tools menu; items are matched by their text in the
		// program's language.
		for (MenuItem item : window.getMenuBar().getItem(0).getMenu().getItems()) {
			if (item.getText().equals(Messages.getString(key))) {
				// notifyListeners runs the selection handler at once on this thread, and the
				// dialog is looked up right after, so opening it must not wait for it to close.
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		fail("no menu item " + key);
	}

	/**
	 * @return the open window whose title starts with the text of the key, the last one opened
	 */
	private static Shell dialog(String key) {
		Shell found = null;
		for (Shell shell : display.getShells()) {
			// Hidden shells are skipped, and a later match replaces an earlier one; startsWith
			// lets a title carry more text after the key's text.
			if (shell.isVisible() && shell.getText().startsWith(Messages.getString(key)))
				found = shell;
		}
		assertNotNull("no window " + key, found);
		return found;
	}

	/**
	 * @return the controls of the type below parent, in their order
	 */
	private static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		// Depth first, in getChildren order, parent before its children, so the indexes the tests
		// use follow that order.
		List<T> found = new ArrayList<T>();
		for (Control control : parent.getChildren()) {
			if (type.isInstance(control))
				found.add(type.cast(control));
			if (control instanceof Composite)
				found.addAll(controls((Composite) control, type));
		}
		return found;
	}

	private static Button button(Shell shell, String key) {
		for (Button button : controls(shell, Button.class)) {
			if (button.getText().equals(Messages.getString(key)))
				return button;
		}
		throw new AssertionError("no button " + key);
	}

	private static void check(Button button) {
		// setSelection alone sends no event, so the listener is called by hand to let the dialog
		// react as it would to a click.
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static void select(Combo combo, String item) {
		int index = 0;
		// Takes the first item that starts with the text, so en English matches a longer label;
		// with no match, getItem throws once the index passes the last item.
		while (!combo.getItem(index).startsWith(item))
			index++;
		combo.select(index);
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Fills the three file fields and the code pages of a details dialog and saves.
	 */
	private static void fill(Shell details, String first, String second, String third) {
		List<Text> texts = controls(details, Text.class);
		texts.get(0).setText(first);
		texts.get(1).setText(second);
		texts.get(2).setText(third);
		List<Combo> combos = controls(details, Combo.class);
		select(combos.get(0), "UTF-8");
		// UTF-8 for the first file's code page and ISO-8859-1 for the second, the values the
		// project tests look for.
		select(combos.get(1), "ISO-8859-1");
		assertEquals(Collections.emptyList(), press(button(details, "Save")));
	}

	/**
	 * Presses the button and answers each message box the work opens with Enter, as a user reads
	 * and closes it.
	 * 
	 * @return the messages of the boxes
	 */
	private static List<String> press(Button button) {
		// One-element arrays let the timer's anonymous class update state declared here.
		final List<String> messages = new ArrayList<String>();
		final Object[] answered = { null };
		final boolean[] pressing = { true };
		// The timer fires only while events are processed; the work started by notifyListeners
		// runs on this thread, so the timer ticks inside the event loop that each message box runs
		// while it waits for an answer.
		display.timerExec(100, new Runnable() {
			public void run() {
				if (!pressing[0])
					return;
				// the message box open on the display (SWT's key for it on GTK)
				Object box = display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
				// answered holds the box already handled, so a box still open at the next tick is
				// neither counted twice nor sent a second Enter.
				if (box instanceof MessageBox && box != answered[0]) {
					answered[0] = box;
					messages.add(((MessageBox) box).getMessage());
					key(SWT.CR);
				}
				display.timerExec(100, this);
			}
		});
		button.notifyListeners(SWT.Selection, new Event());
		// Once the work has returned, a tick still pending returns at once and the timer stops
		// re-arming.
		pressing[0] = false;
		return messages;
	}

	private static void key(char c) {
		Event event = new Event();
		// keyCode and character both carry the key; a key-down and then a key-up is posted to the
		// display's event queue, as a keyboard would send them.
		event.type = SWT.KeyDown;
		event.character = c;
		event.keyCode = c;
		display.post(event);
		event.type = SWT.KeyUp;
		display.post(event);
	}
}
