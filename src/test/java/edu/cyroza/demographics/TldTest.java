/*
 * Checks that the tag library descriptor agrees with the classes, loading it the way a JSP
 * container would. Each tag needs a unique name, a class that implements Tag, and a bean setter
 * for every attribute. Each function needs a unique name, a signature the regex can parse, and a
 * matching public static method with the declared return type. Tags and functions share one name
 * set, with functions prefixed "fn:" so the two kinds never collide.
 */
package edu.cyroza.demographics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.tagext.Tag;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Every entry of WEB-INF/demographics.tld resolves as the JSP container resolves it. */
public class TldTest {

	/**
	 * One loader for classes, parameter types and return types, so Class identity comparisons
	 * match.
	 */
	private static final ClassLoader LOADER = TldTest.class.getClassLoader();

	@Test
	public void everyTagAttributeAndFunctionOfTheTldResolves() throws Exception {
		// The path is relative to the working directory, so the test must run from the project
		// root.
		Document tld = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("WebContent/WEB-INF/demographics.tld"));
		Set<String> names = new HashSet<String>();
		NodeList tags = tld.getElementsByTagName("tag");
		for (int i = 0; i < tags.getLength(); i++) {
			Element tag = (Element) tags.item(i);
			String name = text(tag, "name");
			assertTrue("duplicate tag " + name, names.add(name));
			// Initializing the class, as the container does, surfaces static-initializer failures
			// here.
			Class<?> tagClass = Class.forName(text(tag, "tag-class"), true, LOADER);
			assertTrue(name, Tag.class.isAssignableFrom(tagClass));
			NodeList attributes = tag.getElementsByTagName("attribute");
			for (int j = 0; j < attributes.getLength(); j++) {
				String attribute = text((Element) attributes.item(j), "name");
				// A null result covers both a missing property and one without a write method.
				assertNotNull(name + " has no setter for " + attribute, setter(tagClass, attribute));
			}
		}
		// The groups capture the return type, the method name and the raw parameter list:
		// "java.lang.Boolean unitExists(java.lang.String)" yields "java.lang.Boolean",
		// "unitExists" and "java.lang.String".
		Pattern signature = Pattern.compile("\\s*(\\S+)\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*");
		NodeList functions = tld.getElementsByTagName("function");
		for (int i = 0; i < functions.getLength(); i++) {
			Element function = (Element) functions.item(i);
			String name = text(function, "name");
			assertTrue("duplicate function " + name, names.add("fn:" + name));
			Matcher parts = signature.matcher(text(function, "function-signature"));
			assertTrue(name, parts.matches());
			// An empty or blank parameter list gives zero parameter types rather than one empty
			// name.
			String[] types = parts.group(3).trim().isEmpty() ? new String[0] : parts.group(3).split(",");
			Class<?>[] parameterTypes = new Class<?>[types.length];
			for (int j = 0; j < types.length; j++) {
				// ClassUtils also resolves primitive and array names such as "int" or
				// "java.lang.String[]", which Class.forName alone does not.
				parameterTypes[j] = ClassUtils.forName(types[j].trim(), LOADER);
			}
			// getMethod finds only public methods, matching what the expression language can call.
			Method method = Class.forName(text(function, "function-class"), true, LOADER).getMethod(parts.group(2), parameterTypes);
			assertTrue(name, Modifier.isStatic(method.getModifiers()));
			assertEquals(name, ClassUtils.forName(parts.group(1), LOADER), method.getReturnType());
		}
		// Fails if the descriptor is missing either kind of entry, so the loops cannot pass with
		// nothing checked.
		assertTrue(tags.getLength() > 0 && functions.getLength() > 0);
	}

	/** The write method of the bean property, as the container finds it. */
	private static Method setter(Class<?> tagClass, String attribute) throws Exception {
		// Uses the same bean introspection a container applies to tag attributes, so a setter that
		// is overloaded or takes the wrong type is not found.
		for (PropertyDescriptor property : Introspector.getBeanInfo(tagClass).getPropertyDescriptors()) {
			if (property.getName().equals(attribute)) {
				return property.getWriteMethod();
			}
		}
		return null;
	}

	private static String text(Element parent, String child) {
		// Takes the first matching descendant in document order; if the child is missing, item(0)
		// is null and this throws.
		return parent.getElementsByTagName(child).item(0).getTextContent().trim();
	}

}
