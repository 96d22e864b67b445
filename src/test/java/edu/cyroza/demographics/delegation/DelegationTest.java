package edu.cyroza.demographics.delegation;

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
import edu.cyroza.demographics.delegate.Delegate;
import edu.cyroza.demographics.person.Person;

public class DelegationTest extends TagTestSupport {

	@Test
	public void createsListsAndDeletesDelegationsOfDelegatesAndPersons() throws Exception {
		// Delegation 902/908/921 has no delegate row, so the listing joined to the delegate table
		// drops it. Person 920 has one delegation.
		sql("delete from demographics.delegation", "delete from demographics.delegate", "delete from demographics.person",
				"insert into demographics.delegate(dept_id, delegate_id) values (901, 907)",
				"insert into demographics.person(pid, last_name) values (907, 'Ames'), (920, 'Cole'), (921, 'Dunn')",
				"insert into demographics.delegation(dept_id, delegate_id, pid) values (901, 907, 920), (901, 907, 921), (902, 908, 921)");

		// inside a person alone it takes the other keys from that person's delegation
		Person person = new Person();
		person.setPid(920);
		start(person, null);
		Delegation inPerson = start(new Delegation(), person);
		// Person 920's only delegation is 901/907/920, so both missing keys come from it.
		assertEquals(901, inPerson.getDeptId());
		assertEquals(907, inPerson.getDelegateId());
		inPerson.doEndTag();
		person.doEndTag();

		// all three keys given: the row is added once; the field tags and EL functions give the keys
		Delegation keys = new Delegation();
		keys.setDeptId(902);
		keys.setDelegateId(908);
		keys.setPid(920);
		start(keys, null);
		start(new DelegationDeptId(), keys);
		start(new DelegationDelegateId(), keys);
		start(new DelegationPid(), keys);
		assertEquals(Integer.valueOf(902), Delegation.deptIdValue());
		assertEquals(Integer.valueOf(908), Delegation.delegateIdValue());
		assertEquals(Integer.valueOf(920), Delegation.pidValue());
		assertTrue(onOtherThread(Delegation::pidValue) instanceof JspTagException); // another request's
		keys.doEndTag();
		assertEquals("902908920", output());
		Delegation again = new Delegation();
		again.setDeptId(902);
		again.setDelegateId(908);
		again.setPid(920);
		start(again, null).doEndTag();
		// Three seeded rows plus 902/908/920 make 4. The second tag with the same keys added
		// nothing.
		assertEquals("4", rows("select count(*) from demographics.delegation").get(0));

		// a pooled handler, once nested in another delegation, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Delegation(), new Delegation(), t -> { t.setDeptId(902); t.setDelegateId(908); t.setPid(920); }, "tag_delegation"));

		// the iterator inside a delegate, inside a person, inside both, and sorted and limited
		Delegate delegate = new Delegate();
		delegate.setDeptId(901);
		delegate.setDelegateId(907);
		start(delegate, null);
		assertEquals("1/2 901:907:920 2/2 901:907:921 ", list(new DelegationIterator(), delegate, null, 0));
		person = new Person();
		person.setPid(921);
		start(person, delegate);
		// Nested in a person inside a delegate, the listing is filtered by both. Of delegate
		// 901/907's rows, only person 921's matches.
		assertEquals("1/1 901:907:921 ", list(new DelegationIterator(), person, null, 0));
		person.doEndTag();
		delegate.doEndTag();
		person = new Person();
		person.setPid(921);
		start(person, null);
		// With no delegate around it, person 921's delegations under both delegates are listed.
		assertEquals("1/2 901:907:921 2/2 902:908:921 ", list(new DelegationIterator(), person, null, 0));
		person.doEndTag();
		// No parent, so all four rows count toward the total. Sorting by dept_id desc then pid
		// desc puts 902/908/921 and 902/908/920 first, and the limit keeps those two.
		assertEquals("1/4 902:908:921 2/4 902:908:920 ", list(new DelegationIterator(), null, "dept_id desc, pid desc", 2));
		// joined to the delegate and person tables: only rows with a delegate, sorted by the person's name
		DelegationIterator joined = new DelegationIterator();
		joined.setUseDelegate(true);
		joined.setUsePerson(true);
		// The two 902/908 rows have no delegate and drop out, leaving a total of 2. Dunn (921)
		// sorts before Cole (920).
		assertEquals("1/2 901:907:921 2/2 901:907:920 ", list(joined, null, "last_name desc", 0));

		assertEquals("2", DelegationIterator.delegationCountByDelegate("901", "907"));
		// Delegate 901/908 has no delegation rows.
		assertFalse(DelegationIterator.delegateHasDelegation("901", "908"));
		assertEquals("2", DelegationIterator.delegationCountByPerson("920"));
		assertTrue(DelegationIterator.personHasDelegation("921"));
		assertTrue(DelegationIterator.delegationExists("902", "908", "920"));
		// No row has both delegate 902/907 and person 920.
		assertFalse(DelegationIterator.delegatePersonExists("902", "907", "920"));

		// the deleter inside a person removes that person's delegations
		person = new Person();
		person.setPid(921);
		start(person, null);
		// Inside person 921 the deleter removes 901/907/921 and 902/908/921 and leaves person
		// 920's rows.
		start(new DelegationDeleter(), person).doEndTag();
		person.doEndTag();
		assertEquals(Arrays.asList("901/907/920", "902/908/920"),
				rows("select dept_id || '/' || delegate_id || '/' || pid from demographics.delegation order by 1"));

		// a field tag outside any delegation is refused
		try {
			start(new DelegationPid(), null);
			fail();
		} catch (JspTagException expected) {
		}
	}

	/** Runs the iterator as a page would, printing "row/total deptId:delegateId:pid " through a nested Delegation. */
	private String list(DelegationIterator iterator, Tag parent, String sortCriteria, int limitCriteria) throws Exception {
		int before = output().length();
		iterator.setPageContext(page);
		iterator.setParent(parent);
		iterator.setVar("n");
		iterator.setSortCriteria(sortCriteria);
		iterator.setLimitCriteria(limitCriteria);
		// Like the container, the body runs until doStartTag or doAfterBody returns SKIP_BODY.
		for (int state = iterator.doStartTag(); state != Tag.SKIP_BODY; state = iterator.doAfterBody()) {
			page.getOut().print(page.getAttribute("n") + "/" + page.getAttribute("nTotal") + " ");
			Delegation delegation = start(new Delegation(), iterator);
			start(new DelegationDeptId(), delegation);
			page.getOut().print(":");
			start(new DelegationDelegateId(), delegation);
			page.getOut().print(":");
			start(new DelegationPid(), delegation);
			page.getOut().print(" ");
			delegation.doEndTag();
		}
		iterator.doEndTag();
		return output().substring(before);
	}

}
