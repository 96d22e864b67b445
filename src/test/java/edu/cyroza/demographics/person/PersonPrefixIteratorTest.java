/*
 * Checks that PersonPrefixIterator publishes under its var the pid of each person whose last name
 * begins with the prefix, then stops with SKIP_BODY.
 */
package edu.cyroza.demographics.person;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

public class PersonPrefixIteratorTest extends TagTestSupport {

	@Test
	public void iteratesThePersonsWhoseLastNameStartsWithThePrefixInSortOrder() throws Exception {
		sql("delete from demographics.person",
				"insert into demographics.person(pid, first_name, last_name) values (3, 'Ann', 'Smithers'), (1, 'Bob', 'smith'), (2, 'Cy', 'Jones'), (4, 'Di', 'Asmith')");
		PersonPrefixIterator iterator = new PersonPrefixIterator();
		iterator.setPageContext(page);
		iterator.setVar("pid");
		iterator.setPrefix("Smith");
		List<Object> pids = new ArrayList<Object>();
		int state = iterator.doStartTag();
		while (state != Tag.SKIP_BODY) {
			pids.add(page.getAttribute("pid"));
			state = iterator.doAfterBody();
		}
		iterator.doEndTag();
		// 'smith' matches despite its case, while 'Asmith' and 'Jones' do not. Rows inserted as 3,
		// 1 come back 1, 3.
		assertEquals(Arrays.<Object>asList(1, 3), pids);
	}

}
