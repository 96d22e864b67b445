/*
 * Runs LDAPLoader as a separate Java process against an in-memory LDAP directory loaded from an
 * LDIF file, then checks the database. In the first run, persons found in the directory get names,
 * contact data and appointments, and gone is dropped. A second run after the directory is shut
 * down must exit with status 1.
 */
package edu.cyroza.demographics.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import edu.cyroza.demographics.TagTestSupport;

public class LDAPLoaderTest extends TagTestSupport {

	@Test
	public void fillsTheFoundPersonsWithAnAppointmentAndDropsTheUnknownOnes() throws Exception {
		sql("delete from demographics.appointment", "delete from demographics.person", "delete from demographics.department",
				"insert into demographics.person(pid, hawkid) values (1, 'jdoe'), (2, 'gone'), (3, 'rsmith'), (4, 'kept')",
				"insert into demographics.department(dept_id, name, abbreviation) values (5120, 'Surgery', 'SURG'), (9999, 'Other', 'OTH')",
				"insert into demographics.appointment(dept_id, pid, prime, administrator) values (9999, 4, true, false)");
		// The base DN must match the entries of stubs/directory.ldif. With no schema, the imported
		// entries need not conform to one.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=metadirectory,dc=university,dc=example");
		config.setSchema(null);
		// Port 0 lets the system pick a free port, which is read back once listening and handed to
		// the loader's ldap_url.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		// true clears the directory before the import.
		directory.importFromLDIF(true, "stubs/directory.ldif");
		directory.startListening();
		int port = directory.getListenPort();
		try {
			Process loader = startLoader(port);
			// The output is read to its end before waitFor, so the child cannot block on a full
			// pipe. stderr is merged in, so any stack trace would break the equality check.
			String printed = IOUtils.toString(loader.getInputStream(), "UTF-8");
			assertEquals(0, loader.waitFor());
			assertEquals("\testablishing connection...\n\tconnection established...\n\tdropping gone\n", printed);
		} finally {
			// Closing existing connections as well means the second run finds nothing at the port.
			directory.shutDown(true);
		}
		assertEquals(Arrays.asList("jdoe", "rsmith", "kept"), rows("select hawkid from demographics.person order by pid"));
		assertEquals(Arrays.asList("Jane|Q|Doe|Professor|200 Hawkins Hall|319-555-0101|jane-doe@university.example"),
				rows("select concat_ws('|', first_name, middle_name, last_name, title, office, phone, email) from demographics.person where pid = 1"));
		// pid 4's existing appointment in 9999 keeps prime true. The appointments the loader adds
		// for pids 1 and 3 are neither prime nor administrative.
		assertEquals(Arrays.asList("5120|1|f|f", "5340|3|f|f", "9999|4|t|f"),
				rows("select concat_ws('|', dept_id, pid, prime, administrator) from demographics.appointment order by pid"));
		// concat_ws skips null columns, so each string holds only the set ones. 5340 was not
		// seeded and comes from the loader.
		assertEquals(Arrays.asList("5120|Surgery|SURG", "5340|Medicine|UI", "9999|Other|OTH"),
				rows("select concat_ws('|', dept_id, name, abbreviation, acronym) from demographics.department order by dept_id"));

		// the directory gone, its lookup fails: the loader stops and drops no one
		sql("insert into demographics.person(pid, hawkid) values (5, 'mlee')");
		Process loader = startLoader(port);
		IOUtils.toString(loader.getInputStream(), "UTF-8");
		// The output is drained, though not checked, so the child can reach its exit.
		assertEquals(1, loader.waitFor());
		assertEquals(Arrays.asList("jdoe", "rsmith", "kept", "mlee"), rows("select hawkid from demographics.person order by pid"));
	}

	/** Runs the loader as its users run it, in a JVM of its own (here the harness's JNDI mock would answer for the directory). */
	private static Process startLoader(int port) throws Exception {
		// The child gets this JVM's class path, the test database's credentials and the
		// directory's port as system properties.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Ddb_url=" + dataSource.getURL(), "-Ddb_user=" + dataSource.getUser(), "-Ddb_pass=" + dataSource.getPassword(),
				"-Dldap_url=ldap://localhost:" + port, LDAPLoader.class.getName()).redirectErrorStream(true).start();
	}

}
