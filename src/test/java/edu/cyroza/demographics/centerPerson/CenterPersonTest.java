package edu.cyroza.demographics.centerPerson;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;
import edu.cyroza.demographics.center.Center;
import edu.cyroza.demographics.person.Person;

public class CenterPersonTest extends TagTestSupport {

	@Test
	public void linksListsPrintsAndDeletesThePersonsOfCenters() throws Exception {
		// Person 1000001 is linked to both centers, 1000002 to 1000010 only, and 1000003 to none.
		sql("delete from demographics.center_person", "delete from demographics.center", "delete from demographics.person",
				"insert into demographics.center(center_id, name) values (1000010, 'Cancer Center'), (1000020, 'Aging Center')",
				"insert into demographics.person(pid, last_name) values (1000001, 'Ames'), (1000002, 'Baker'), (1000003, 'Cole')",
				"insert into demographics.center_person(pid, center_id) values (1000001, 1000010), (1000002, 1000010), (1000001, 1000020)");

		// within a Person within a Center: the link is added, the field tags print it, the functions return it
		Center center = new Center();
		center.setCenterId(1000020);
		start(center, null);
		Person person = new Person();
		person.setPid(1000003);
		// The person is nested in the center, so the center person gets its pid from the person
		// and its center id from the center.
		start(person, center);
		CenterPerson centerPerson = start(new CenterPerson(), person);
		start(new CenterPersonPid(), centerPerson).doEndTag();
		start(new CenterPersonCenterId(), centerPerson).doEndTag();
		assertEquals(Integer.valueOf(1000003), CenterPerson.pidValue());
		assertTrue(onOtherThread(CenterPerson::pidValue) instanceof JspTagException); // another request's
		assertEquals(Integer.valueOf(1000020), CenterPerson.centerIdValue());
		centerPerson.doEndTag();
		person.doEndTag();
		// The pid and the center id print back to back.
		assertEquals("10000031000020", output());
		assertEquals(asList("1000020"), rows("select center_id from demographics.center_person where pid = 1000003"));

		// the iterator within a Center lists its persons through the nested CenterPerson, with var and varTotal
		assertEquals(asList("1000001", "1000003"), iterate(center, null, 0));
		assertEquals(Integer.valueOf(2), page.getAttribute("rowTotal"));
		center.doEndTag();
		// within a Person it lists that person's centers; with no parent, every link, in the order and number asked
		person = new Person();
		person.setPid(1000001);
		start(person, null);
		assertEquals(asList("1000010", "1000020"), iterate(person, null, 0));
		person.doEndTag();
		// Four links: the three seeded plus the one added above.
		assertEquals(4, iterate(null, null, 0).size());
		assertEquals(Integer.valueOf(4), page.getAttribute("rowTotal"));
		// The pids are 1000003, 1000002 and 1000001 twice, so descending with a limit of 2 gives
		// 1000003 then 1000002.
		assertEquals(asList("1000003", "1000002"), iterate(null, "pid desc", 2));

		// the functions count and test the links
		assertEquals("2", CenterPersonIterator.centerPersonCountByPerson("1000001"));
		assertTrue(CenterPersonIterator.personHasCenterPerson("1000003"));
		assertEquals("2", CenterPersonIterator.centerPersonCountByCenter("1000010"));
		assertFalse(CenterPersonIterator.centerHasCenterPerson("1000030"));
		assertTrue(CenterPersonIterator.centerPersonExists("1000002", "1000010"));
		assertFalse(CenterPersonIterator.centerPersonExists("1000002", "1000020"));

		// within a Person alone, the CenterPerson loads that person's center
		person = new Person();
		person.setPid(1000002);
		start(person, null);
		// Person 1000002 has exactly one center, 1000010.
		centerPerson = start(new CenterPerson(), person);
		assertEquals(Integer.valueOf(1000010), CenterPerson.centerIdValue());
		centerPerson.doEndTag();
		person.doEndTag();

		// the deleter within a Person removes only that person's links
		person = new Person();
		person.setPid(1000001);
		start(person, null);
		start(new CenterPersonDeleter(), person).doEndTag();
		person.doEndTag();
		// Both links of 1000001 are gone; 1000002 and 1000003 keep theirs.
		assertEquals(asList("1000002:1000010", "1000003:1000020"),
				rows("select pid || ':' || center_id from demographics.center_person order by 1"));

		// a pooled handler, once nested in another center person, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new CenterPerson(), new CenterPerson(), t -> { t.setPid(1000002); t.setCenterId(1000010); }, "tag_centerPerson"));
	}

	/** Runs a CenterPersonIterator (var "row") within the parent: for each row, the key its nested CenterPerson gets. */
	private List<String> iterate(Tag parent, String sortCriteria, int limitCriteria) throws Exception {
		List<String> values = new ArrayList<String>();
		CenterPersonIterator iterator = new CenterPersonIterator();
		iterator.setPageContext(page);
		iterator.setParent(parent);
		iterator.setVar("row");
		iterator.setSortCriteria(sortCriteria);
		iterator.setLimitCriteria(limitCriteria);
		int state = iterator.doStartTag();
		while (state != Tag.SKIP_BODY) {
			// The var numbers the rows from 1.
			assertEquals(values.size() + 1, page.getAttribute("row"));
			CenterPerson centerPerson = start(new CenterPerson(), iterator);
			// Within a Person the center id varies by row, otherwise the pid.
			values.add("" + (parent instanceof Person ? centerPerson.getCenterId() : centerPerson.getPid()));
			centerPerson.doEndTag();
			state = iterator.doAfterBody();
		}
		iterator.doEndTag();
		return values;
	}

}
