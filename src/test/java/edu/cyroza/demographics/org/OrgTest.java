/*
 * Exercises the Org handlers against demographics.org. A bare Org creates a row with a generated
 * code, read back through Org.orgCodeValue, and OrgName with an attribute names it. A second Org
 * loads it under var "theOrg", and a third with unseen code 9001 inserts a row. OrgDeleter removes
 * the first row.
 */
package edu.cyroza.demographics.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.servlet.jsp.JspTagException;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

public class OrgTest extends TagTestSupport {

	@Test
	public void createsUpdatesLoadsAndDeletesOrgs() throws Exception {
		sql("delete from demographics.org");

		Org org = start(new Org(), null);
		// The generated code is known only after doStartTag, and the later SQL and output checks
		// are built from it.
		int orgCode = Org.orgCodeValue();
		assertSame(org, page.getAttribute("tag_org"));
		start(new OrgOrgCode(), org);
		OrgName name = new OrgName();
		name.setPageContext(page);
		name.setParent(org);
		name.setName("Medicine");
		name.doStartTag();
		start(new OrgName(), org);
		org.doEndTag();
		assertNull(page.getAttribute("tag_org"));
		assertEquals(orgCode + "", output());
		assertEquals(Arrays.asList("Medicine"), rows("select name from demographics.org where org_code = " + orgCode));

		org = new Org();
		org.setOrgCode(orgCode);
		org.setVar("theOrg");
		start(org, null);
		assertSame(org, page.getAttribute("theOrg"));
		start(new OrgName(), org);
		assertEquals(orgCode + "Medicine", output());
		assertEquals("Medicine", Org.nameValue());
		assertTrue(onOtherThread(Org::nameValue) instanceof JspTagException); // another request's
		org.doEndTag();

		// an org code that has no row yet is inserted
		org = new Org();
		org.setOrgCode(9001);
		start(org, null).doEndTag();
		// "order by org_code = 9001" sorts false before true, so the generated row comes first
		// whatever its number. The inserted row's name is an empty string, since a null would make
		// the whole concatenation null.
		assertEquals(Arrays.asList(orgCode + "|Medicine", "9001|"), rows("select org_code||'|'||name from demographics.org order by org_code = 9001"));

		// a pooled handler, once nested in another org, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Org(), new Org(), t -> t.setOrgCode(9001), "tag_org"));

		OrgDeleter deleter = new OrgDeleter();
		deleter.setOrgCode(orgCode);
		start(deleter, null).doEndTag();
		assertEquals(Arrays.asList("9001"), rows("select org_code from demographics.org"));
	}

}
