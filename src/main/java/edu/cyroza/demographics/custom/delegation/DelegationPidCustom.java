/*
 * Prints, reads or replaces the pid of the nearest enclosing DelegationCustom tag, which owns the
 * value and clears it to zero when it ends.
 */
package edu.cyroza.demographics.custom.delegation;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class DelegationPidCustom extends DemographicsTagLibTagSupport {
	public int doStartTag() throws JspException {
		try {
			DelegationCustom theDelegation = (DelegationCustom) findAncestorWithClass(
					this, DelegationCustom.class);
			// Output is skipped when the ancestor has commitNeeded set, and a missing ancestor
			// surfaces as the JspTagException in the catch.
			if (!theDelegation.commitNeeded)
				pageContext.getOut().print(theDelegation.getPid());
			return SKIP_BODY;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: Can't find enclosing Delegation for pid tag ");
		}
	}

	public int getPid() throws JspTagException {
		try {
			// Each method repeats the ancestor lookup instead of caching it, so it reflects
			// whichever DelegationCustom currently encloses this tag.
			DelegationCustom theDelegation = (DelegationCustom) findAncestorWithClass(
					this, DelegationCustom.class);
			return theDelegation.getPid();
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: Can't find enclosing Delegation for pid tag ");
		}
	}

	public void setPid(int pid) throws JspTagException {
		try {
			DelegationCustom theDelegation = (DelegationCustom) findAncestorWithClass(
					this, DelegationCustom.class);
			theDelegation.setPid(pid);
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: Can't find enclosing Delegation for pid tag ");
		}
	}

}
