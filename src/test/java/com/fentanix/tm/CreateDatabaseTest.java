package com.fentanix.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.eaglememex.util.EMXProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateDatabaseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dbdir;

	@Before
	public void setUp() throws Exception
	{
		// The settings of the program, with the memories in a temporary folder.
		dbdir = tmp.newFolder("db");
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(EMXProperties.DEFAULT_PROPERTIES_FILE);
		props.load(in);
		in.close();
		props.setProperty("database.path", dbdir.getPath() + File.separator);
		File file = tmp.newFile("test.properties");
		FileOutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
		new EMXProperties(file.getPath());
	}

	@After
	public void tearDown()
	{
		EMXProperties.getInstance(EMXProperties.DEFAULT_PROPERTIES_FILE);
	}

	@Test
	public void createdMemoryIsInTheList()
	{
		String listlocation = tmp.getRoot().getPath();
		Vector result = CreateDatabase.run(new String[] {"projects", "sa", "secret", "h2", "", "", "",
				listlocation, ""});

		assertEquals("0", result.get(0));
		assertTrue(new File(dbdir, "projects.mv.db").exists());
		assertEquals(1, DatabaseLists.getDatabaseNames(listlocation).size());
		assertEquals("projects", DatabaseLists.getDatabaseNames(listlocation).get(0));
	}
}
