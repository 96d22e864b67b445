/*
 * Drives the PersonBackup tags against demographics.person_backup. A bare PersonBackup creates a
 * row with a generated pid, and eleven field tags with attributes fill its columns. A second
 * PersonBackup loaded by pid prints every field and checks the static per-field lookups, and an
 * unseen pid inserts an empty row. A stored title containing markup prints escaped, and
 * PersonBackupDeleter removes the first row.
 */
package edu.cyroza.demographics.personBackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

public class PersonBackupTest extends TagTestSupport {

	/**
	 * Lets a lambda that throws checked exceptions supply the attribute for one field tag type.
	 */
	interface Setter<T> {
		void set(T tag) throws Exception;
	}

	/** A field tag with its attribute: sets the field of the enclosing PersonBackup. */
	private <T extends Tag> void set(T field, Tag parent, Setter<T> setter) throws Exception {
		field.setPageContext(page);
		field.setParent(parent);
		// The attribute is set before doStartTag, so the tag sets the field rather than printing
		// it.
		setter.set(field);
		field.doStartTag();
		field.doEndTag();
	}

	@Test
	public void createsUpdatesLoadsAndDeletesBackups() throws Exception {
		sql("delete from demographics.person_backup");

		PersonBackup backup = start(new PersonBackup(), null);
		int pid = PersonBackup.pidValue();
		assertSame(backup, page.getAttribute("tag_personBackup"));
		// In a fresh row, first_name and rank are empty strings, since a null would void the whole
		// concatenation. employee_number is null and coalesced to '', so '' | '' | '' yields "||".
		assertEquals(Arrays.asList("||"), rows("select first_name||'|'||rank||'|'||coalesce(employee_number::text, '') from demographics.person_backup"));
		set(new PersonBackupFirstName(), backup, t -> t.setFirstName("Ann"));
		set(new PersonBackupMiddleName(), backup, t -> t.setMiddleName("B"));
		set(new PersonBackupLastName(), backup, t -> t.setLastName("Smith"));
		set(new PersonBackupOffice(), backup, t -> t.setOffice("12 Hall"));
		set(new PersonBackupPhone(), backup, t -> t.setPhone("555-1234"));
		set(new PersonBackupEmail(), backup, t -> t.setEmail("ann@cyroza.edu"));
		set(new PersonBackupHawkid(), backup, t -> t.setHawkid("ann"));
		set(new PersonBackupTitle(), backup, t -> t.setTitle("Dr"));
		set(new PersonBackupRank(), backup, t -> t.setRank("Professor"));
		set(new PersonBackupEmployeeNumber(), backup, t -> t.setEmployeeNumber(4711));
		start(new PersonBackupPid(), backup).doEndTag();
		backup.doEndTag();
		assertNull(page.getAttribute("tag_personBackup"));
		assertEquals("", output());

		backup = new PersonBackup();
		backup.setPid(pid);
		backup.setVar("backup");
		start(backup, null);
		assertSame(backup, page.getAttribute("backup"));
		for (Tag field : new Tag[] { new PersonBackupPid(), new PersonBackupFirstName(), new PersonBackupMiddleName(),
				new PersonBackupLastName(), new PersonBackupOffice(), new PersonBackupPhone(), new PersonBackupEmail(),
				new PersonBackupHawkid(), new PersonBackupTitle(), new PersonBackupRank(), new PersonBackupEmployeeNumber() }) {
			start(field, backup).doEndTag();
			page.getOut().print('|');
		}
		// Fields print in the order of the array above, and the loop appends a pipe after each.
		assertEquals(pid + "|Ann|B|Smith|12 Hall|555-1234|ann@cyroza.edu|ann|Dr|Professor|4711|", output());
		assertEquals("Ann B Smith 12 Hall 555-1234 ann@cyroza.edu ann Dr Professor 4711",
				String.join(" ", PersonBackup.firstNameValue(), PersonBackup.middleNameValue(), PersonBackup.lastNameValue(),
						PersonBackup.officeValue(), PersonBackup.phoneValue(), PersonBackup.emailValue(),
						PersonBackup.hawkidValue(), PersonBackup.titleValue(), PersonBackup.rankValue(),
						PersonBackup.employeeNumberValue().toString()));
		// Called from another thread, the static title lookup yields a JspTagException.
		assertTrue(onOtherThread(PersonBackup::titleValue) instanceof JspTagException); // another request's
		backup.doEndTag();

		// a pid that has no row yet is inserted
		backup = new PersonBackup();
		backup.setPid(9001);
		start(backup, null).doEndTag();
		// Row 9001 has empty names and a null employee number, giving "9001|||"; "order by pid =
		// 9001" places it last.
		assertEquals(Arrays.asList(pid + "|Ann|Smith|4711", "9001|||"), rows(
				"select pid||'|'||first_name||'|'||last_name||'|'||coalesce(employee_number::text, '') from demographics.person_backup order by pid = 9001"));

		// a stored title with markup prints escaped
		sql("update demographics.person_backup set title = '<b>Dr</b>' where pid = 9001");
		PersonBackup titled = new PersonBackup();
		titled.setPid(9001);
		start(titled, null);
		// The output length is captured here so that only the title's print is compared below.
		int before = output().length();
		start(new PersonBackupTitle(), titled).doEndTag();
		// Each '<' and '>' in the stored title comes back as &lt; and &gt;.
		assertEquals("&lt;b&gt;Dr&lt;/b&gt;", output().substring(before));
		titled.doEndTag();
		// a pooled handler, once nested in another backup, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new PersonBackup(), new PersonBackup(), t -> t.setPid(9001), "tag_personBackup"));

		PersonBackupDeleter deleter = new PersonBackupDeleter();
		deleter.setPid(pid);
		start(deleter, null).doEndTag();
		// Only row 9001 survives; the deleter removed just the given pid.
		assertEquals(Arrays.asList("9001"), rows("select pid from demographics.person_backup"));
	}

}
