package edu.cyroza.demographics.administrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;
import edu.cyroza.demographics.core.Core;
import edu.cyroza.demographics.person.Person;

public class AdministratorTest extends TagTestSupport {

	@Test
	public void createsListsAndDeletesAdministratorsOfCoresAndPersons() throws Exception {
		sql("delete from demographics.administrator", "delete from demographics.core", "delete from demographics.person");

		// stand alone with only a pid: a new core id is generated; the field tags print the keys
		Administrator alone = new Administrator();
		alone.setPid(11);
		start(alone, null);
		start(new AdministratorPid(), alone);
		assertEquals(Integer.valueOf(11), Administrator.pidValue());
		// The value belongs to this thread's request. Another thread gets a JspTagException.
		assertTrue(onOtherThread(Administrator::pidValue) instanceof JspTagException); // another request's
		int generated = Administrator.coreIdValue();
		assertTrue(generated > 0);
		alone.doEndTag();
		// Only AdministratorPid wrote to the page.
		assertEquals("11", output());

		// both keys given, and inside a core that has none yet: a row each
		Administrator both = new Administrator();
		both.setCoreId(9100);
		both.setPid(12);
		start(both, null).doEndTag();
		Core core = new Core();
		core.setCoreId(9200);
		start(core, null);
		Administrator inCore = new Administrator();
		inCore.setPid(13);
		start(inCore, core).doEndTag();
		core.doEndTag();
		// Inserted directly, so the iterator and counts are checked against a row no tag made.
		sql("insert into demographics.administrator(core_id, pid) values (9100, 14)");
		// The generated row sorts first only while its core id is below 9100.
		assertEquals(Arrays.asList(generated + "/11", "9100/12", "9100/14", "9200/13"),
				rows("select core_id || '/' || pid from demographics.administrator order by core_id, pid"));

		// inside a person it takes that person's core
		Person person = new Person();
		person.setPid(13);
		start(person, null);
		Administrator inPerson = start(new Administrator(), person);
		// Person 13 administers core 9200, made inside the core above.
		assertEquals(9200, inPerson.getCoreId());
		inPerson.doEndTag();
		person.doEndTag();

		// a pooled handler, once nested in another administrator, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Administrator(), new Administrator(), t -> { t.setCoreId(9100); t.setPid(12); }, "tag_administrator"));

		// the iterator inside a core, with var and varTotal, a nested entity at each row
		core = new Core();
		core.setCoreId(9100);
		start(core, null);
		// Core 9100 holds pids 12 and 14, numbered from 1.
		assertEquals("1:12 2:14 ", list(new AdministratorIterator(), core));
		assertEquals(2, page.getAttribute("nTotal"));
		core.doEndTag();
		AdministratorIterator sorted = new AdministratorIterator();
		sorted.setSortCriteria("pid desc");
		sorted.setUseCore(true); // only the rows whose core is in demographics.core
		sorted.setLimitCriteria(2);
		assertEquals("1:14 2:13 ", list(sorted, null));
		// Total counts all three joined rows despite limit 2.
		assertEquals(3, page.getAttribute("nTotal"));

		assertEquals("2", AdministratorIterator.administratorCountByCore("9100"));
		assertTrue(AdministratorIterator.coreHasAdministrator("9200"));
		assertFalse(AdministratorIterator.coreHasAdministrator("9300"));
		assertEquals("1", AdministratorIterator.administratorCountByPerson("13"));
		assertFalse(AdministratorIterator.personHasAdministrator("99"));
		assertTrue(AdministratorIterator.administratorExists("9100", "14"));
		// Pid 14 is only in core 9100.
		assertFalse(AdministratorIterator.corePersonExists("9200", "14"));

		AdministratorDeleter deleter = new AdministratorDeleter();
		deleter.setCoreId(9100);
		deleter.setPid(14);
		start(deleter, null).doEndTag();
		// The deleter removed only 9100/14.
		assertEquals(Arrays.asList("9100/12"), rows("select core_id || '/' || pid from demographics.administrator where core_id = 9100"));

		// a field tag outside any administrator is refused
		try {
			start(new AdministratorCoreId(), null);
			fail();
		} catch (JspTagException expected) {
		}
	}

	/** Runs the iterator as a page would, printing "row:pid " through a nested Administrator at each row. */
	private String list(AdministratorIterator iterator, Tag parent) throws Exception {
		int before = output().length();
		iterator.setPageContext(page);
		iterator.setParent(parent);
		iterator.setVar("n");
		// Drives the iterator as page code does: one body per evaluation, then doAfterBody until
		// SKIP_BODY.
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			page.getOut().print(page.getAttribute("n") + ":");
			// An Administrator nested in the iterator takes the current row's keys.
			Administrator administrator = start(new Administrator(), iterator);
			start(new AdministratorPid(), administrator);
			page.getOut().print(" ");
			administrator.doEndTag();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

}
