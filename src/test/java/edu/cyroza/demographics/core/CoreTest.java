/*
 * Exercises the Core tag against demographics.core. A handler with no id gets a new one, takes a
 * name and description from attributed field tags, and writes them at its end tag. A second
 * handler loads that row by id so its field tags print. An unknown id is then inserted, a deleter
 * removes one row, and a reused handler is checked for stale page state.
 */
package edu.cyroza.demographics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.servlet.jsp.JspTagException;

import org.junit.Test;

import edu.cyroza.demographics.TagTestSupport;

public class CoreTest extends TagTestSupport {

	@Test
	public void createsUpdatesLoadsAndDeletesCores() throws Exception {
		sql("delete from demographics.core");

		// With no id set, the handler gets an id that Core.coreIdValue() then reports. While open,
		// it sits in the page under tag_core, and its end tag removes it again, as checked below.
		Core core = start(new Core(), null);
		int coreId = Core.coreIdValue();
		assertSame(core, page.getAttribute("tag_core"));
		start(new CoreCoreId(), core);
		CoreName name = new CoreName();
		name.setPageContext(page);
		name.setParent(core);
		// A field tag given an attribute stores the value on its parent instead of printing it.
		// The row holds the value only after the parent's end tag.
		name.setName("Genomics");
		name.doStartTag();
		CoreDescription description = new CoreDescription();
		description.setPageContext(page);
		description.setParent(core);
		description.setDescription("Sequencing");
		description.doStartTag();
		start(new CoreCoreId(), core);
		core.doEndTag();
		assertNull(page.getAttribute("tag_core"));
		assertEquals(coreId + "", output());
		assertEquals(Arrays.asList("Genomics|Sequencing"), rows("select name||'|'||description from demographics.core where core_id = " + coreId));

		core = new Core();
		core.setCoreId(coreId);
		// With var set, the open handler can also be reached under that page name until its end
		// tag.
		core.setVar("theCore");
		start(core, null);
		assertSame(core, page.getAttribute("theCore"));
		start(new CoreName(), core);
		start(new CoreDescription(), core);
		assertEquals(coreId + "GenomicsSequencing", output());
		assertEquals("Genomics", Core.nameValue());
		assertTrue(onOtherThread(Core::nameValue) instanceof JspTagException); // another request's
		assertEquals("Sequencing", Core.descriptionValue());
		core.doEndTag();

		// a core id that has no row yet is inserted
		core = new Core();
		core.setCoreId(9001);
		start(core, null).doEndTag();
		// Ordering by the boolean core_id = 9001 puts the false row, the generated one, before the
		// 9001 row. The new row's name adds no text, so its string ends in a bar.
		assertEquals(Arrays.asList(coreId + "|Genomics", "9001|"), rows("select core_id||'|'||name from demographics.core order by core_id = 9001"));

		CoreDeleter deleter = new CoreDeleter();
		deleter.setCoreId(coreId);
		start(deleter, null).doEndTag();
		// Only the row whose id the deleter was given goes; the 9001 row stays.
		assertEquals(Arrays.asList("9001"), rows("select core_id from demographics.core"));

		// a pooled handler, once nested in another core, leaves no stale one in the page when used alone
		assertNull(reusedAlone(new Core(), new Core(), t -> t.setCoreId(9001), "tag_core"));
	}

}
