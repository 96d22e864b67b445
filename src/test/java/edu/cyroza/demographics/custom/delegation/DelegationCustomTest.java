/*
 * Exercises DelegationCustom, which takes its three keys from whatever encloses it: a
 * DelegationIterator row, a Person, a Delegate, a Person inside a Delegate, or nothing. Each case
 * is checked through the printed field tags, the static value functions or the rows left in
 * demographics.delegation, starting from three fixed delegations.
 */
package edu.cyroza.demographics.custom.delegation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;
import edu.cyroza.demographics.delegate.Delegate;
import edu.cyroza.demographics.delegation.DelegationIterator;
import edu.cyroza.demographics.person.Person;

public class DelegationCustomTest extends TagTestSupport {

	@Test
	public void loadsAddsListsAndPrintsDelegations() throws Exception {
		sql("delete from demographics.delegation", "delete from demographics.delegate", "delete from demographics.person",
				"insert into demographics.person(pid, last_name) values (1000001, 'Ames'), (1000002, 'Baker')",
				"insert into demographics.delegate(dept_id, delegate_id) values (1000100, 1000007), (1000100, 1000008)",
				"insert into demographics.delegation(dept_id, delegate_id, pid) values (1000100, 1000007, 1000001), (1000100, 1000008, 1000001), (1000200, 1000007, 1000002)");

		// nested in a DelegationIterator it takes each row's keys; the field tags print them
		DelegationIterator iterator = new DelegationIterator();
		iterator.setPageContext(page);
		iterator.setVar("row");
		// With no parent the iterator walks all three delegations. Each pass sets row to the
		// 1-based position and rowTotal to the count, and the loop ends when a call returns
		// SKIP_BODY.
		int state = iterator.doStartTag();
		while (state != Tag.SKIP_BODY) {
			// Nested in the iterator, the handler takes that row's dept, delegate and pid, so the
			// first pass prints 1000100/1000007/1000001 followed by 1 of 3.
			DelegationCustom delegation = start(new DelegationCustom(), iterator);
			start(new DelegationDeptIdCustom(), delegation).doEndTag();
			page.getOut().print('/');
			start(new DelegationDelegateIdCustom(), delegation).doEndTag();
			page.getOut().print('/');
			start(new DelegationPidCustom(), delegation).doEndTag();
			page.getOut().print(" " + page.getAttribute("row") + " of " + page.getAttribute("rowTotal") + ";");
			delegation.doEndTag();
			state = iterator.doAfterBody();
		}
		iterator.doEndTag();
		assertEquals("1000100/1000007/1000001 1 of 3;1000100/1000008/1000001 2 of 3;1000200/1000007/1000002 3 of 3;", output());

		// in a Person it loads that person's delegation; the functions return its keys
		Person person = new Person();
		person.setPid(1000002);
		start(person, null);
		// Person 1000002 has one delegation, (1000200, 1000007, 1000002), so that is the one
		// loaded.
		DelegationCustom delegation = start(new DelegationCustom(), person);
		assertEquals(asList(1000200, 1000007, 1000002),
				asList(DelegationCustom.deptIdValue(), DelegationCustom.delegateIdValue(), DelegationCustom.pidValue()));
		delegation.doEndTag();
		person.doEndTag();

		// in a Delegate it loads the delegate's delegation
		Delegate delegate = new Delegate();
		delegate.setDeptId(1000100);
		delegate.setDelegateId(1000008);
		start(delegate, null);
		// Delegate (1000100, 1000008) matches one row, whose pid is 1000001.
		delegation = start(new DelegationCustom(), delegate);
		assertEquals(1000001, DelegationCustom.pidValue());
		// The values are held per thread: asked from another thread, the function throws
		// JspTagException.
		assertTrue(onOtherThread(DelegationCustom::pidValue) instanceof JspTagException); // another request's
		delegation.doEndTag();

		// in a Person in a Delegate, a delegation not yet there is added
		person = new Person();
		person.setPid(1000002);
		start(person, delegate);
		// Inside a Person inside a Delegate the keys combine: dept and delegate from the Delegate,
		// pid from the Person. This gives the new row 1000100:1000008:1000002.
		start(new DelegationCustom(), person).doEndTag();
		person.doEndTag();
		delegate.doEndTag();
		// Ordering by the joined text sorts the three 1000100 rows before the 1000200 one.
		assertEquals(asList("1000100:1000007:1000001", "1000100:1000008:1000001", "1000100:1000008:1000002", "1000200:1000007:1000002"),
				rows("select dept_id || ':' || delegate_id || ':' || pid from demographics.delegation order by 1"));

		// with no parent and no key, a new department id comes from the sequence
		delegation = start(new DelegationCustom(), null);
		int deptId = DelegationCustom.deptIdValue();
		delegation.doEndTag();
		assertEquals(asList(deptId + ":0:0"), rows("select dept_id || ':' || delegate_id || ':' || pid from demographics.delegation where dept_id not in (1000100, 1000200)"));
	}

}
