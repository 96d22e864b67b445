/*
 * Drives the Person tags against demographics.person. A bare Person creates a row with a generated
 * pid and an empty hawkid, and field tags with attributes fill its columns by the time doEndTag
 * finishes. A second Person loaded by pid prints each field, and an unseen pid inserts a row. A
 * Person nested in PersonPrefixIterator loads the row the iterator stands on, and PersonDeleter
 * removes one row. The set and print helpers split field tags into their two uses.
 */
package edu.cyroza.demographics.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

public class PersonTest extends TagTestSupport {

	/**
	 * Lets a lambda that throws checked exceptions supply the attribute for one field tag type.
	 */
	interface Setter<T> {
		void set(T tag) throws Exception;
	}

	/** A field tag with its attribute: sets the field of the enclosing Person. */
	private <T extends Tag> void set(T field, Tag parent, Setter<T> setter) throws Exception {
		field.setPageContext(page);
		field.setParent(parent);
		// The attribute must be in place before doStartTag, since the tag acts on it there.
		setter.set(field);
		field.doStartTag();
		field.doEndTag();
	}

	/** A field tag without its attribute: prints the field. */
	private void print(Tag field, Tag parent) throws Exception {
		start(field, parent).doEndTag();
	}

	@Test
	public void createsUpdatesLoadsListsAndDeletesPersons() throws Exception {
		sql("delete from demographics.person");

		Person person = start(new Person(), null);
		int pid = Person.pidValue();
		assertSame(person, page.getAttribute("tag_person"));
		// A freshly created row's hawkid is an empty string rather than null; rows() would
		// otherwise not return "".
		assertEquals(Arrays.asList(""), rows("select hawkid from demographics.person where pid = " + pid));
		set(new PersonHawkid(), person, t -> t.setHawkid("ann"));
		set(new PersonEmail(), person, t -> t.setEmail("ann@cyroza.edu"));
		set(new PersonOffice(), person, t -> t.setOffice("12 Hall"));
		set(new PersonPhone(), person, t -> t.setPhone("555-1234"));
		set(new PersonEmployeeNumber(), person, t -> t.setEmployeeNumber(4711));
		print(new PersonEmail(), person);
		person.doEndTag();
		assertNull(page.getAttribute("tag_person"));
		assertEquals("", output());
		assertEquals(Arrays.asList("ann|ann@cyroza.edu|12 Hall|555-1234|4711"), rows(
				"select hawkid||'|'||email||'|'||office||'|'||phone||'|'||employee_number from demographics.person where pid = " + pid));

		person = new Person();
		person.setPid(pid);
		person.setVar("who");
		start(person, null);
		assertSame(person, page.getAttribute("who"));
		for (Tag field : new Tag[] { new PersonHawkid(), new PersonEmail(), new PersonOffice(), new PersonPhone(), new PersonEmployeeNumber() }) {
			print(field, person);
			page.getOut().print(',');
		}
		assertEquals("ann,ann@cyroza.edu,12 Hall,555-1234,4711,", output());
		assertEquals("ann", Person.hawkidValue());
		assertTrue(onOtherThread(Person::hawkidValue) instanceof JspTagException); // another request's
		assertEquals("ann@cyroza.edu", Person.emailValue());
		assertEquals("12 Hall", Person.officeValue());
		assertEquals("555-1234", Person.phoneValue());
		assertEquals(Integer.valueOf(4711), Person.employeeNumberValue());
		person.doEndTag();

		// a pid that has no row yet is inserted
		person = new Person();
		person.setPid(9001);
		start(person, null).doEndTag();
		// Both rows get last name 'Smith', so the prefix "smi" below matches them and not pid
		// 9002's 'Jones'.
		sql("update demographics.person set last_name = 'Smith' where pid in (" + pid + ", 9001)",
				"insert into demographics.person(pid, hawkid, last_name) values (9002, 'cy', 'Jones')");

		// a Person within the prefix iterator loads the row the iterator stands on
		PersonPrefixIterator iterator = new PersonPrefixIterator();
		iterator.setPageContext(page);
		iterator.setVar("pid");
		iterator.setPrefix("smi");
		iterator.setSortCriteria("hawkid desc");
		int state = iterator.doStartTag();
		while (state != Tag.SKIP_BODY) {
			person = start(new Person(), iterator);
			print(new PersonHawkid(), person);
			page.getOut().print(";");
			person.doEndTag();
			state = iterator.doAfterBody();
		}
		iterator.doEndTag();
		// The earlier fields line is still in the output. The loop adds "ann;" for the first row
		// and ";" for row 9001, whose hawkid is empty; "hawkid desc" puts 'ann' first.
		assertEquals("ann,ann@cyroza.edu,12 Hall,555-1234,4711,ann;;", output());

		// a pooled handler, once nested in another person, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Person(), new Person(), t -> t.setPid(9002), "tag_person"));

		PersonDeleter deleter = new PersonDeleter();
		deleter.setPid(pid);
		start(deleter, null).doEndTag();
		// Only the two later rows remain; the deleter removed just the given pid.
		assertEquals(Arrays.asList("9001", "9002"), rows("select pid from demographics.person order by pid"));
	}

}
