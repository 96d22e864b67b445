/*
 * Static lookup helpers over the demographics database. Each method runs one parameterized query
 * and reduces the rows to a single id, count or flag. The first four get a connection from the
 * JNDI DataSource and release it with closeConnection. They differ in failure handling: three only
 * log the error and return their default, while personCountByDepartment rethrows it as
 * JspTagException. The three department coverage checks borrow a connection from a
 * DepartmentIterator, hand it back through freeConnection, and rethrow SQL errors as
 * JspTagException.
 */
package edu.cyroza.demographics.util;

import edu.cyroza.demographics.DemographicsTagLibTagSupport;
import edu.cyroza.demographics.department.DepartmentIterator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.jsp.JspTagException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Functions extends DemographicsTagLibTagSupport {
	
	private static final Log log = LogFactory.getLog(Functions.class);
	
	/**
	 * Returns the dept_id of the first department whose name equals departmentName exactly. It
	 * returns 0 when no row matches and also when the lookup fails, since failures are only
	 * logged, so callers cannot tell a missing department from an error.
	 */
	public static Integer departmentIdLookup(String departmentName) {
		Integer return_val = 0;
		Connection connection = null;
		
		try {
			Context ctx = new InitialContext();
			// Every call makes a new InitialContext and a new connection; nothing is reused
			// between calls.
			DataSource ds = (DataSource)ctx.lookup("java:comp/env/jdbc/DemographicsTagLib");
			connection = ds.getConnection();
			
			PreparedStatement statement = connection.prepareStatement("select dept_id from demographics.department where name = ?");
			statement.setString(1, departmentName);
			
			ResultSet results = statement.executeQuery();
			
			if (results.next()) {
				return_val = results.getInt(1);
			}
			
			results.close();
			statement.close();
			
		} catch (NamingException e) {
			log.error("error calling demographics function hasDelegationByPerson", e);
		} catch (SQLException e) {
			log.error("error calling demographics function hasDelegationByPerson", e);
		} finally {
			// Runs on success and after a logged failure alike; connection is still null here if
			// the JNDI lookup itself failed.
			closeConnection(connection);
		}
		
		return return_val;
	}
	
	/**
	 * True when at least one delegation row names pid as delegate_id, false when none do or on a
	 * logged failure. pid must be non-null because setInt unboxes it.
	 */
	public static Boolean hasDelegationByPerson(Integer pid) {
		boolean return_val = false;
		Connection connection = null;
		
		try {
			Context ctx = new InitialContext();
			DataSource ds = (DataSource)ctx.lookup("java:comp/env/jdbc/DemographicsTagLib");
			connection = ds.getConnection();
			
			PreparedStatement statement = connection.prepareStatement("select pid from demographics.delegation where delegate_id = ?");
			statement.setInt(1, pid);
			
			ResultSet results = statement.executeQuery();
			
			// Only whether a first row exists matters; the selected pid values are never read.
			return_val = results.next();
			
			results.close();
			statement.close();
			
		} catch (NamingException e) {
			log.error("error calling demographics function hasDelegationByPerson", e);
		} catch (SQLException e) {
			log.error("error calling demographics function hasDelegationByPerson", e);
		} finally {
			closeConnection(connection);
		}
		
		return return_val;
	}
	
	/**
	 * True when the center_delegate count for uid is positive; with no rows or after a failure,
	 * count stays 0 and the result is false.
	 */
	public static Boolean personCenterDelegateExists(Integer uid) {
		int count = 0;
		Connection connection = null;
		
		try {
			Context ctx = new InitialContext();
			DataSource ds = (DataSource)ctx.lookup("java:comp/env/jdbc/DemographicsTagLib");
			connection = ds.getConnection();
			
			PreparedStatement statement = connection.prepareStatement(
					"select count(*) from demographics.center_delegate where pid = ?");
			statement.setInt(1, uid);
			
			ResultSet results = statement.executeQuery();
			
			if (results.next()) {
				count = results.getInt(1);
			}
			
			results.close();
			statement.close();
			
		} catch (NamingException e) {
			log.error("error calling demographics function personCenterDelegateExists", e);
		} catch (SQLException e) {
			log.error("error calling demographics function personCenterDelegateExists", e);
		} finally {
			closeConnection(connection);
		}
		
		return count > 0;
	}
	
	/**
	 * Counts joined rows for deptId whose appointment is marked prime. count(*) counts rows rather
	 * than people, so a person with two prime appointments in the department counts twice; a
	 * department with none gives 0.
	 */
	public static Integer personCountByDepartment(Integer deptId) throws JspTagException {
		int count = 0;
		Connection connection = null;
		
		try {
			Context ctx = new InitialContext();
			DataSource ds = (DataSource)ctx.lookup("java:comp/env/jdbc/DemographicsTagLib");
			connection = ds.getConnection();
			PreparedStatement stmt = connection.prepareStatement(
					"select " +
					"	count(*) " +
					"from " + 
					"	demographics.person, demographics.department dep, demographics.appointment app " +
					"where " + 
					"	person.pid = app.pid and " +
					"	app.dept_id = dep.dept_id and " + 
					"	app.prime is true and " +
					"	dep.dept_id = ? ");
			stmt.setInt(1, deptId);
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			stmt.close();
			
		} catch (java.sql.SQLException e) {
			log.error("JDBC error calling personCountByDepartment", e);
			throw new JspTagException("JDBC error calling personCountByDepartment", e);
		} catch (javax.naming.NamingException e) {
			log.error("JDBC error calling personCountByDepartment", e);
			throw new JspTagException("JDBC error calling personCountByDepartment", e);
		} finally {
			// A close error is also rethrown; thrown from finally, it replaces any exception
			// already leaving the try block.
			try {
				if (connection != null) {
				 connection.close();
				}
			} catch (java.sql.SQLException e) {
				log.error("JDBC error closing connection", e);
				throw new JspTagException("JDBC error closing connection", e);
			}
		}
		
		return count;
	}
	
	/**
	 * True unless some person with a prime appointment in deptId lacks a valid loki.author_cluster
	 * row, because the query lists exactly those people and any row flips the default. An empty
	 * department yields true. Example: three members, one without a valid cluster, gives one row
	 * and false.
	 */
	public static Boolean departmentHasClusters(Integer deptId) throws JspTagException {
		boolean hasCluster = true;
		// The iterator only supplies the connection, which freeConnection in finally must give
		// back.
		DepartmentIterator iterator = new DepartmentIterator();
		
		try {
			PreparedStatement stmt = iterator.getConnection().prepareStatement(
					"select " +
					"	distinct person.pid " +
					"from " + 
					"	demographics.person, demographics.department dep, demographics.appointment app " +
					"where " + 
					"	person.pid = app.pid and " +
					"	app.dept_id = dep.dept_id and " + 
					"	app.prime is true and " +
					"	person.pid not in (select id from loki.author_cluster where valid and id = person.pid) and " +
					"	dep.dept_id = ? ");
			stmt.setInt(1, deptId);
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				hasCluster = false;
			}
			rs.close();
			stmt.close();
			
		} catch (java.sql.SQLException e) {
			log.error("JDBC error calling departmentHasClusters", e);
			throw new JspTagException("JDBC error calling departmentHasClusters", e);
		} finally {
			iterator.freeConnection();
		}
		
		return hasCluster;
	}
	
	/**
	 * Same scheme with loki.photo: true unless a prime-appointment member of deptId has no photo
	 * row.
	 */
	public static Boolean departmentHasPhotos(Integer deptId) throws JspTagException {
		boolean hasPhotos = true;
		DepartmentIterator iterator = new DepartmentIterator();
		
		try {
			PreparedStatement stmt = iterator.getConnection().prepareStatement(
					"select " +
					"	distinct person.pid " +
					"from " + 
					"	demographics.person, demographics.department dep, demographics.appointment app " +
					"where " + 
					"	person.pid = app.pid and " +
					"	app.dept_id = dep.dept_id and " + 
					"	app.prime is true and " +
					"	person.pid not in (select id from loki.photo where id = person.pid) and " +
					"	dep.dept_id = ? ");
			stmt.setInt(1, deptId);
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				hasPhotos = false;
			}
			rs.close();
			stmt.close();
			
		} catch (java.sql.SQLException e) {
			log.error("JDBC error calling departmentHasPhtotos", e);
			throw new JspTagException("JDBC error calling departmentHasPhtotos", e);
		} finally {
			iterator.freeConnection();
		}
		
		return hasPhotos;
	}                    
                         
	/**
	 * Same scheme again, but a research row only covers a person when its description is neither
	 * null nor empty, so an empty description makes the result false.
	 */
	public static Boolean departmentHasDescriptions(Integer deptId) throws JspTagException {
		boolean hasDescriptions = true;
		DepartmentIterator iterator = new DepartmentIterator();
		
		try {
			PreparedStatement stmt = iterator.getConnection().prepareStatement(
					"select " +
					"	distinct person.pid " +
					"from " + 
					"	demographics.person, demographics.department dep, demographics.appointment app " +
					"where " + 
					"	person.pid = app.pid and " +
					"	app.dept_id = dep.dept_id and " + 
					"	app.prime is true and " +
					"	person.pid not in (select id from loki.research where id = person.pid and " +
					"loki.research.description is not null and loki.research.description != '' ) and " +
					"	dep.dept_id = ? ");
			stmt.setInt(1, deptId);
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				hasDescriptions = false;
			}
			rs.close();
			stmt.close();
			
		} catch (java.sql.SQLException e) {
			log.error("JDBC error calling departmentHasDescriptions", e);
			throw new JspTagException("JDBC error calling departmentHasDescriptions", e);
		} finally {
			iterator.freeConnection();
		}
		
		return hasDescriptions;
	}
}
