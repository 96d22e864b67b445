/*
 * Exposes the deptId held by the nearest enclosing DelegationCustom tag: doStartTag writes it into
 * the page, getDeptId reads it and setDeptId replaces it in that ancestor.
 */
package edu.cyroza.demographics.custom.delegation;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class DelegationDeptIdCustom extends DemographicsTagLibTagSupport {
	public int doStartTag() throws JspException {
		try {
			DelegationCustom theDelegation = (DelegationCustom) findAncestorWithClass(
					this, DelegationCustom.class);
			// The ancestor lookup returns null outside a DelegationCustom body, so the dereference
			// throws and the catch reports it as a JspTagException; nothing is printed while
			// commitNeeded is true.
			if (!theDelegation.commitNeeded)
				pageContext.getOut().print(theDelegation.getDeptId());
			return SKIP_BODY;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: Can't find enclosing Delegation for deptId tag ");
		}
	}

	public int getDeptId() throws JspTagException {
		try {
			DelegationCustom theDelegation = (DelegationCustom) findAncestorWithClass(
					this, DelegationCustom.class);
			return theDelegation.getDeptId();
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: Can't find enclosing Delegation for deptId tag ");
		}
	}

	public void setDeptId(int deptId) throws JspTagException {
		try {
			DelegationCustom theDelegation = (DelegationCustom) findAncestorWithClass(
					this, DelegationCustom.class);
			// Only the ancestor's field changes; no database statement runs here.
			theDelegation.setDeptId(deptId);
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspTagException(
					"Error: Can't find enclosing Delegation for deptId tag ");
		}
	}

}
