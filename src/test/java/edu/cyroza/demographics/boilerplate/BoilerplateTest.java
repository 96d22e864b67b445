package edu.cyroza.demographics.boilerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;
import edu.cyroza.demographics.core.Core;

public class BoilerplateTest extends TagTestSupport {

	/**
	 * Core 5 rows as number plus label, e.g. "1a".
	 */
	private static final String ORDER = "select sequence_number || label from demographics.boilerplate where core_id = 5 order by sequence_number";

	@Test
	public void createsUpdatesListsShiftsAndDeletesBoilerplate() throws Exception {
		// Core 5 starts with numbers 1 to 3 and core 6 with one row. Row 5/1 carries the
		// description, date and updater printed below.
		sql("delete from demographics.boilerplate", "delete from demographics.core",
				"insert into demographics.boilerplate values (5, 1, 'a', 'about a', '2024-03-05 14:30:00', 'ann'),"
						+ " (5, 2, 'b', '', null, ''), (5, 3, 'c', '', null, ''), (6, 1, 'z', '', null, '')");

		// a new one of core 5 takes the next sequence number; field tags with a value set it, the date to now
		Boilerplate created = new Boilerplate();
		created.setCoreId(5);
		start(created, null);
		BoilerplateLabel label = new BoilerplateLabel();
		label.setPageContext(page);
		label.setParent(created);
		label.setLabel("d");
		label.doStartTag();
		// The stored time must fall between this instant, less 1 ms, and the check.
		long before = System.currentTimeMillis();
		start(new BoilerplateLastModifiedToNow(), created);
		created.doEndTag();
		// The next number after 3 is 4.
		assertEquals("4d", rows("select sequence_number || label from demographics.boilerplate where core_id = 5 and sequence_number = 4").get(0));
		Timestamp now = Timestamp.valueOf(rows("select last_modified from demographics.boilerplate where core_id = 5 and sequence_number = 4").get(0));
		assertTrue(now.getTime() >= before - 1 && now.getTime() <= System.currentTimeMillis());

		// inside a core that has none, the first one is made
		Core core = new Core();
		core.setCoreId(7);
		start(core, null);
		start(new Boilerplate(), core).doEndTag();
		core.doEndTag();
		// A core with no boilerplate starts at 1.
		assertEquals(Arrays.asList("1"), rows("select sequence_number from demographics.boilerplate where core_id = 7"));

		// loaded, the field tags print, the date in the styles and pattern given
		Boilerplate loaded = new Boilerplate();
		loaded.setCoreId(5);
		loaded.setSequenceNumber(1);
		start(loaded, null);
		assertEquals("5 1 a about a ann", print(new BoilerplateCoreId(), loaded) + " " + print(new BoilerplateSequenceNumber(), loaded) + " "
				+ print(new BoilerplateLabel(), loaded) + " " + print(new BoilerplateDescription(), loaded) + " " + print(new BoilerplateUpdatedBy(), loaded));
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 14:30:00");
		assertEquals(date, Boilerplate.lastModifiedValue());
		assertEquals("about a", Boilerplate.descriptionValue());
		assertTrue(onOtherThread(Boilerplate::descriptionValue) instanceof JspTagException); // another request's
		// With no type, style or pattern the date alone is printed in medium style.
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date), print(new BoilerplateLastModified(), loaded));
		BoilerplateLastModified both = new BoilerplateLastModified();
		both.setType("both");
		both.setDateStyle("short");
		both.setTimeStyle("long");
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(date), print(both, loaded));
		BoilerplateLastModified time = new BoilerplateLastModified();
		time.setType("time");
		// An unknown style name falls back to medium.
		time.setTimeStyle("huge"); // not a style: the medium one is used
		assertEquals(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date), print(time, loaded));
		BoilerplateLastModified pattern = new BoilerplateLastModified();
		pattern.setPattern("yyyy-MM-dd HH:mm");
		assertEquals("2024-03-05 14:30", print(pattern, loaded));
		loaded.doEndTag();

		// a pooled handler, once nested in another boilerplate, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Boilerplate(), new Boilerplate(), t -> { t.setCoreId(5); t.setSequenceNumber(1); }, "tag_boilerplate"));

		// the iterator: a core's boilerplate, then all, sorted and limited
		core = new Core();
		core.setCoreId(5);
		start(core, null);
		// 4:d is the row created above.
		assertEquals("1:a 2:b 3:c 4:d ", list(new BoilerplateIterator(), core));
		assertEquals(4, page.getAttribute("nTotal"));
		core.doEndTag();
		BoilerplateIterator sorted = new BoilerplateIterator();
		sorted.setSortCriteria("label desc");
		sorted.setLimitCriteria(2);
		// Sorted over all cores by label: z, then d. The total of 6 is core 5's four, plus core 6
		// and core 7, with the limit ignored.
		assertEquals("1:z 2:d ", list(sorted, null));
		assertEquals(6, page.getAttribute("nTotal"));

		assertEquals("4", BoilerplateIterator.boilerplateCountByCore("5"));
		assertTrue(BoilerplateIterator.coreHasBoilerplate("7"));
		assertFalse(BoilerplateIterator.coreHasBoilerplate("8"));
		assertTrue(BoilerplateIterator.boilerplateExists("6", "1"));

		// the shifter swaps one with the one at the new number
		BoilerplateShifter shifter = new BoilerplateShifter();
		shifter.setCoreId(5);
		shifter.setSequenceNumber(1);
		shifter.setNewNumber(3);
		start(shifter, null).doEndTag();
		// Numbers 1 and 3 swapped: a to 3, c to 1.
		assertEquals(Arrays.asList("1c", "2b", "3a", "4d"), rows(ORDER));
		// without a sequence number it moves its core's one boilerplate to the new number
		shifter.setCoreId(6);
		shifter.setNewNumber(2);
		start(shifter, null).doEndTag();
		assertEquals(Arrays.asList("2z"), rows("select sequence_number || label from demographics.boilerplate where core_id = 6"));

		// the deleter closes the gap it leaves; inside a core without a number it deletes all of that core
		BoilerplateDeleter deleter = new BoilerplateDeleter();
		deleter.setCoreId(5);
		deleter.setSequenceNumber(2);
		start(deleter, null).doEndTag();
		// Deleting 2 moves the rows above it down one: 3a to 2a, 4d to 3d.
		assertEquals(Arrays.asList("1c", "2a", "3d"), rows(ORDER));
		core = new Core();
		core.setCoreId(6);
		start(core, null);
		// Inside core 6 with no number, all of core 6 is deleted.
		start(new BoilerplateDeleter(), core).doEndTag();
		core.doEndTag();
		assertEquals(Arrays.asList("5", "7"), rows("select distinct core_id from demographics.boilerplate order by 1"));
	}

	/** What the field tag prints inside the boilerplate. */
	private String print(Tag field, Tag boilerplate) throws Exception {
		// Only the text this field tag writes is returned.
		int before = output().length();
		start(field, boilerplate);
		return output().substring(before);
	}

	/** Runs the iterator as a page would, printing "row:label " through a nested Boilerplate at each row. */
	private String list(BoilerplateIterator iterator, Tag parent) throws Exception {
		int before = output().length();
		iterator.setPageContext(page);
		iterator.setParent(parent);
		iterator.setVar("n");
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			page.getOut().print(page.getAttribute("n") + ":");
			Boilerplate boilerplate = start(new Boilerplate(), iterator);
			start(new BoilerplateLabel(), boilerplate);
			page.getOut().print(" ");
			boilerplate.doEndTag();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

}
