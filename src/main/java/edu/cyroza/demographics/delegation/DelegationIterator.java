/*
 * Runs a JSP iteration tag over rows of demographics.delegation, and also provides static EL
 * functions that count or test for delegation rows. doStartTag takes filter keys from its own
 * attributes or from enclosing Delegate and Person tags. It runs a count query to publish var +
 * "Total", then opens the row query and loads the first row into deptId, delegateId and pid.
 * doAfterBody advances one row per body pass, and doEndTag closes the JDBC objects, resets state
 * and returns the connection. The statement, result set and key fields are shared across these
 * three calls, so they must run in that order on one instance.
 */
package edu.cyroza.demographics.delegation;

import edu.cyroza.demographics.DemographicsTagLibBodyTagSupport;
import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.delegate.Delegate;
import edu.cyroza.demographics.person.Person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @jsp.when type="required" id="Delegation" class="edu.cyroza.demographics.delegation.Delegation" position="NESTED" op="notEqual" name="Delegation"
 * @jsp.tag name="DelegationIterator" body-content="JSP" display-name="Delegation List" description="Iterate over edu.cyroza.demographics.delegation.Delegation beans from demographics.delegation " import-class="edu.cyroza.demographics.delegation.* "
 * @jsp.variable name-from-attribute="var" alias="varTotal" class="java.lang.Integer" scope="NESTED" description="size of set returned by query"
 * @jsp.when type="required" id="onlyone" position="OWNER" op="equal" name="DelegationIterator"
 */
public class DelegationIterator extends DemographicsTagLibBodyTagSupport 
{
  
  /**
   * These fields are filter keys on entry and the current row's keys during iteration; a value of
   * zero means that column is not filtered.
   */
  int deptId = 0;
  int delegateId = 0;
  int pid = 0;
  /**
   * Collects the enclosing Delegate and Person tags found in doStartTag; clearServiceState
   * replaces it with an empty vector.
   */
  Vector<DemographicsTagLibTagSupport> parentEntities = new Vector<>();
  private static final Log log = LogFactory.getLog( DelegationIterator.class );

  /**
   * The statement and result set stay open from doStartTag through every doAfterBody call and are
   * closed in doEndTag.
   */
  PreparedStatement stat = null;
  ResultSet rs = null;

  String sortCriteria = null;
  int limitCriteria = 0;
  String var = null;
  /**
   * One-based number of the current row, published under var on each pass.
   */
  int rsCount = 0;
  boolean useDelegate = false;
  boolean usePerson = false;
  
  /**
   * @jsp.el name="DelegationCountByDelegate"
   */
  public static String delegationCountByDelegate(String deptId, String delegateId) throws JspTagException
  {

    int count = 0;
    
    // A new instance is made only to borrow a connection, and the finally block returns it whether
    // the query succeeds or fails.
    DelegationIterator theIterator = new DelegationIterator();

    try
    {
      PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.delegation where 1=1 and dept_id = ? and delegate_id = ?");
      // Non-numeric arguments make parseInt throw NumberFormatException, which is not caught here,
      // though the finally block still frees the connection.
      stat.setInt(1, Integer.parseInt(deptId) );
      stat.setInt(2, Integer.parseInt(delegateId) );

      ResultSet crs = stat.executeQuery();
      if ( crs.next() )
      {
        count = crs.getInt(1);
      }

      stat.close();
    }
    catch ( SQLException e )
    {
      log.error( "JDBC error generating Delegation iterator" , e );
      throw new JspTagException( "Error: JDBC error generating Delegation iterator" );
    }
    finally
    {
      theIterator.freeConnection();
    }

    // Returns the count as a decimal string, for example "3", or "0" when no row matches.
    return ("" + count);
  }

  
  /**
   * @jsp.el name="DelegateHasDelegation"
   */
  public static Boolean delegateHasDelegation(String deptId, String delegateId) throws JspTagException
  {
    // True when at least one row matches both the department and the delegate.
    return !delegationCountByDelegate(deptId, delegateId).equals("0");
  }

  
  /**
   * @jsp.el name="DelegationCountByPerson"
   */
  public static String delegationCountByPerson(String pid) throws JspTagException
  {

    int count = 0;
    
    DelegationIterator theIterator = new DelegationIterator();

    try
    {
      PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.delegation where 1=1 and pid = ?");
      stat.setInt(1, Integer.parseInt(pid) );

      ResultSet crs = stat.executeQuery();
      if ( crs.next() )
      {
        count = crs.getInt(1);
      }

      stat.close();
    }
    catch ( SQLException e )
    {
      log.error( "JDBC error generating Delegation iterator" , e );
      throw new JspTagException( "Error: JDBC error generating Delegation iterator" );
    }
    finally
    {
      theIterator.freeConnection();
    }

    return ("" + count);
  }

  
  /**
   * @jsp.el name="PersonHasDelegation"
   */
  public static Boolean personHasDelegation(String pid) throws JspTagException
  {
    // True when at least one row has this pid.
    return !delegationCountByPerson(pid).equals("0");
  }


  /**
   * @jsp.el name="DelegationExists"
   */
  public static Boolean delegationExists(String deptId, String delegateId, String pid) throws JspTagException
  {

    int count = 0;
    
    DelegationIterator theIterator = new DelegationIterator();

    try
    {
      // Matches on all three keys, so the result is true when that exact delegation row exists.
      PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.delegation where 1=1 and dept_id = ? and delegate_id = ? and pid = ?");
      stat.setInt(1, Integer.parseInt(deptId) );
      stat.setInt(2, Integer.parseInt(delegateId) );
      stat.setInt(3, Integer.parseInt(pid) );

      ResultSet crs = stat.executeQuery();
      if ( crs.next() )
      {
        count = crs.getInt(1);
      }

      stat.close();
    }
    catch ( SQLException e )
    {
      log.error( "JDBC error generating Delegation iterator" , e );
      throw new JspTagException( "Error: JDBC error generating Delegation iterator" );
    }
    finally
    {
      theIterator.freeConnection();
    }

    return (count > 0);
  }


  /**
   * @jsp.el name="DelegatePersonExists"
   */
  public static Boolean delegatePersonExists(String deptId, String delegateId, String pid) throws JspTagException
  {

    int count = 0;
    
    DelegationIterator theIterator = new DelegationIterator();

    try
    {
      // Runs the same query and gives the same result as delegationExists.
      PreparedStatement stat = theIterator.getConnection().prepareStatement("SELECT count(*) from demographics.delegation where 1=1 and dept_id = ? and delegate_id = ? and pid = ?");
      stat.setInt(1, Integer.parseInt(deptId) );
      stat.setInt(2, Integer.parseInt(delegateId) );
      stat.setInt(3, Integer.parseInt(pid) );

      ResultSet crs = stat.executeQuery();
      if ( crs.next() )
      {
        count = crs.getInt(1);
      }

      stat.close();
    }
    catch ( SQLException e )
    {
      log.error( "JDBC error generating Delegation iterator" , e );
      throw new JspTagException( "Error: JDBC error generating Delegation iterator" );
    }
    finally
    {
      theIterator.freeConnection();
    }

    return (count > 0);
  }

  
  public int doStartTag() throws JspException
  {

    // Keys from an enclosing Delegate replace the deptId and delegateId attributes, and an
    // enclosing Person's pid replaces the pid attribute.
    Delegate theDelegate = (Delegate)findAncestorWithClass( this , Delegate.class );
    if ( theDelegate != null )
    {
      parentEntities.addElement( theDelegate );
    }
    Person thePerson = (Person)findAncestorWithClass( this , Person.class );
    if ( thePerson != null )
    {
      parentEntities.addElement( thePerson );
    }

    if ( theDelegate != null )
    {
      deptId = theDelegate.getDeptId();
      delegateId = theDelegate.getDelegateId();
    }
    if ( thePerson != null )
    {
      pid = thePerson.getPid();
    }
    
    try
    {

      // The placeholder index advances only for nonzero keys, so bindings line up with the ?
      // marks. For example, deptId 0, delegateId 5 and pid 7 bind 5 to index 1 and 7 to index 2.
      int webapp_keySeq = 1;
      
      stat = getConnection().prepareStatement(
        "SELECT count(*) from " + generateFromClause() +
        " where 1=1" +
        generateJoinCriteria() +
        ( deptId == 0 ? "" : " and delegation.dept_id = ?" ) +
        ( delegateId == 0 ? "" : " and delegation.delegate_id = ?" ) +
        ( pid == 0 ? "" : " and delegation.pid = ?" ) +
        generateLimitCriteria()
      );  
      if ( deptId != 0 )
      {
        stat.setInt(webapp_keySeq++, deptId );
      }
      if ( delegateId != 0 )
      {
        stat.setInt(webapp_keySeq++, delegateId );
      }
      if ( pid != 0 )
      {
        stat.setInt(webapp_keySeq++, pid );
      }
      rs = stat.executeQuery();
      if ( rs.next() )
      {
        // Stores the total as an Integer under var + "Total"; with var "d" the attribute is
        // "dTotal". It is set before any row is read, so the body can show it.
        pageContext.setAttribute( var + "Total", rs.getInt(1));
      }
      stat.close();
      
      // The index is reset so the row query, built with the same conditions, binds from position 1
      // again.
      webapp_keySeq = 1;
      
      // sortCriteria is appended verbatim after "order by", and the limit follows it, so the limit
      // caps rows after sorting.
      stat = getConnection().prepareStatement(
        "SELECT demographics.delegation.dept_id, demographics.delegation.delegate_id, demographics.delegation.pid from " + generateFromClause() +
        " where 1=1" +
        generateJoinCriteria() +
        ( deptId == 0 ? "" : " and delegation.dept_id = ?" ) +
        ( delegateId == 0 ? "" : " and delegation.delegate_id = ?" ) +
        ( pid == 0 ? "" : " and delegation.pid = ?" ) +
        " order by " +
        generateSortCriteria() +
        generateLimitCriteria()
      );  

      if ( deptId != 0 )
      {
        stat.setInt(webapp_keySeq++, deptId );
      }
      if ( delegateId != 0 )
      {
        stat.setInt(webapp_keySeq++, delegateId );
      }
      if ( pid != 0 )
      {
        stat.setInt(webapp_keySeq++, pid );
      }
      rs = stat.executeQuery();

      // The first row overwrites the filter keys with that row's values. With no row, SKIP_BODY
      // skips the body, and doEndTag still closes the statement and result set.
      if ( rs.next() )
      {
        deptId = rs.getInt(1);
        delegateId = rs.getInt(2);
        pid = rs.getInt(3);
      }
      else
      {
        return SKIP_BODY;
      }
      
      // var holds 1 on the first pass, 2 on the next, and so on.
      pageContext.setAttribute( var , ++rsCount );
      return EVAL_BODY_INCLUDE;
           
    }
    catch ( SQLException e )
    {
      log.error( "JDBC error generating Delegation iterator: " + stat , e );
      // Resets the fields and returns the connection before rethrowing.
      clearServiceState();
      freeConnection();
      throw new JspTagException( "Error: JDBC error generating Delegation iterator: " + stat );
    }
  }

  private String generateFromClause()
  {
    // Extra tables are listed comma-separated, and their join conditions come from
    // generateJoinCriteria as where clauses.
    StringBuffer theBuffer = new StringBuffer( "demographics.delegation" );
    if ( useDelegate )
    {
      theBuffer.append( ", demographics.delegate" );
    }
    if ( usePerson )
    {
      theBuffer.append( ", demographics.person" );
    }
    return theBuffer.toString();
  }

  private String generateJoinCriteria()
  {
    StringBuffer theBuffer = new StringBuffer();
    // The delegate table is joined on both dept_id and delegate_id.
    if ( useDelegate )
    {
        theBuffer.append( " and delegate.dept_id = delegation.dept_id" );
    }
    if ( useDelegate )
    {
        theBuffer.append( " and delegate.delegate_id = delegation.delegate_id" );
    }
    if ( usePerson )
    {
        theBuffer.append( " and person.pid = delegation.pid" );
    }
    return theBuffer.toString();
  }

  private String generateSortCriteria()
  {
    if ( sortCriteria != null )
    {
      return sortCriteria;
    }
    else
    {
      // Without a sortCriteria, rows are ordered by dept_id, then delegate_id, then pid.
      return
        "dept_id" +
        "," +
        "delegate_id" +
        "," +
        "pid";
    }
  }

  private String generateLimitCriteria()
  {
    // Zero or a negative value adds no limit clause.
    if ( limitCriteria > 0 )
    {
      return
        " limit " + limitCriteria;
    }
    else
    {
      return "";
    }
  }
  

  public int doAfterBody() throws JspTagException {
    try
    {
      // Each call advances one row; EVAL_BODY_AGAIN repeats the body with the new keys and count.
      if ( rs.next() )
      {
        deptId = rs.getInt(1);
        delegateId = rs.getInt(2);
        pid = rs.getInt(3);
      }
      else
      {
        return SKIP_BODY;
      }
      pageContext.setAttribute( var , ++rsCount );
      return EVAL_BODY_AGAIN;
    }
    catch ( SQLException e )
    {
      log.error( "JDBC error iterating across Delegation" , e );
      clearServiceState();
      freeConnection();
      throw new JspTagException( "Error: JDBC error iterating across Delegation" );
    }
  }


  @Override
  public int doEndTag() throws JspTagException, JspException
  {
    try
    {
      // The result set is closed before its statement. The finally block clears state and frees
      // the connection even if closing throws.
      rs.close();
      stat.close();
    }
    catch ( SQLException e )
    {
      log.error( "JDBC error ending Delegation iterator", e );
      throw new JspTagException( "Error: JDBC error ending Delegation iterator" );
    }
    finally
    {
      clearServiceState();
      freeConnection();
    }
    return super.doEndTag();
  }

  private void clearServiceState()
  {
    // limitCriteria, useDelegate and usePerson are not reset here and keep their values.
    deptId = 0;
    delegateId = 0;
    pid = 0;
    parentEntities = new Vector<>();
    rs = null;
    stat = null;
    sortCriteria = null;
    var = null;
    rsCount = 0;
  }

  /**
   *  Arbitrary order by clause, if you want it.
   *  
   * @jsp.attribute description="order by clause, sort criteria" required="false" rtexprvalue="true"
   */
  public String getSortCriteria() {
    return sortCriteria;
  }

  public void setSortCriteria(String sortCriteria) {
    this.sortCriteria = sortCriteria;
  }

  /**
   * If you only want so many rows, set the limit criteria
   * 
   * @jsp.attribute description="Limiter" required="false" rtexprvalue="true"
   */
  public int getLimitCriteria() {
    return limitCriteria;
  }

  public void setLimitCriteria(int limitCriteria) {
    this.limitCriteria = limitCriteria;
  }

  /**
   * @jsp.attribute required="true"  rtexprvalue="false" description="name of Delegation bean" 
   */
  public String getVar() {
    return var;
  }

  public void setVar(String var) {
    this.var = var;
  }


  /**
   * Add the delegate table
   * 
   * @jsp.attribute description="Add the delegate table" required="false" rtexprvalue="true"
   */
  public boolean getUseDelegate() {
    return useDelegate;
  }

  public void setUseDelegate(boolean useDelegate) {
    this.useDelegate = useDelegate;
  }

  /**
   * Add the person table
   * 
   * @jsp.attribute description="Add the person table" required="false" rtexprvalue="true"
   */
  public boolean getUsePerson() {
    return usePerson;
  }

  public void setUsePerson(boolean usePerson) {
    this.usePerson = usePerson;
  }

  /**
   * @jsp.attribute description="" required="false" rtexprvalue="true"
   */
  public int getDeptId() {
    return deptId;
  }

  public void setDeptId(int deptId) {
    this.deptId = deptId;
  }

  /**
   * During iteration this returns the current row's dept_id rather than the filter value.
   */
  public int getActualDeptId() {
    return deptId;
  }

  

  /**
   * @jsp.attribute description="" required="false" rtexprvalue="true"
   */
  public int getDelegateId() {
    return delegateId;
  }

  public void setDelegateId(int delegateId) {
    this.delegateId = delegateId;
  }

  public int getActualDelegateId() {
    return delegateId;
  }

  

  /**
   * @jsp.attribute description="" required="false" rtexprvalue="true"
   */
  public int getPid() {
    return pid;
  }

  public void setPid(int pid) {
    this.pid = pid;
  }

  public int getActualPid() {
    return pid;
  }

  
}
