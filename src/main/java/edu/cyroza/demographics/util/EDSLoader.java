/*
 * Prints each attribute of every entry held in a response vector, numbered by position, then
 * prints a completion line; main hands its arguments to printResponse.
 */
package edu.cyroza.demographics.util;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

public class EDSLoader {

	/**
	 * @param args
	 * @throws RemoteException 
	 */
	public static void main(String[] args) throws RemoteException {

		printResponse(args);
		
	}

	/**
	 * @param args
	 * @throws RemoteException 
	 */
	private static void printResponse(String[] args) throws RemoteException {
		
		Vector response = new Vector();
		
		String query = "uiowamailroutingaddress=aa*";
		
		String attributes[] = new String[5];
		attributes[0] = "uiowamailroutingaddress";
		attributes[1] = "uiowaunivid";
		attributes[2] = "uiowamailroutingaddress";
		attributes[3] = "uiowaclass";
		attributes[4] = "uiowaschoolcollegename";
		
		List email = null;
		for (int i = 0; i < response.size(); i++) {
			// Each response element is cast to a List, so an element of any other type throws
			// ClassCastException.
			email = (List) response.elementAt(i);
			for (int j = 0; j < email.size(); j++) {
				// j is zero-based within one entry, so the numbering restarts at 0 for every
				// entry.
				System.out.println(j + " attribute: " + email.get(j));
			}
		}

		System.out.println("query done");
		
	}

	private static void unusedEntry(String[] args) throws RemoteException {
	}

}
