/*
 * Scans XML text character by character, without a real parser. One method collects the inner text
 * of every element with a given name, another flattens leaf elements into a name-to-value
 * Hashtable, and a literal replaceAll helper is included. The scanners rely on readElement to copy
 * a tag's contents and skip past a tag by adding its length plus 2 for the angle brackets. Input
 * that runs past the end throws StringIndexOutOfBoundsException, which the public methods catch to
 * stop the scan.
 */
package com.welremex.Smartheart;

import java.util.Hashtable;
import java.util.Vector;

public class SimpleXMLParser {
	private SimpleXMLParser() {
	}

	private static StringBuffer readElement(String str, int start) {
		StringBuffer element = new StringBuffer();
		// Throws StringIndexOutOfBoundsException if no '>' follows start; callers rely on their
		// catch blocks for this.
		for (int i = start + 1; str.charAt(i) != '>'; i++) {
			element.append(str.charAt(i));

		}
		return element;
	}

	/*
	 * getInnerXMLForAllElementsName is used for finding the inner XML of all
	 * elements that have same name and return it in the Vector.
	 */
	public static Vector<StringBuilder> getInnerXMLForAllElementsName(
			String elementName, String xmlContents) {
		Vector<StringBuilder> vec = new Vector<StringBuilder>();

		// Closing tags read by readElement keep their leading '/', so they are compared against
		// "/" plus the name.
		String endElement = "/" + elementName;
		int i = 0;
		try {
			start: while (i < xmlContents.length()) {
				if (xmlContents.charAt(i) == '<'
						&& xmlContents.charAt(i + 1) != '/') {
					String foundElement = readElement(xmlContents, i)
							.toString();
					// Attributes stay in foundElement, so a tag like <a x="1"> does not match the
					// name "a".
					i = i + foundElement.length() + 2;

					if (foundElement.equalsIgnoreCase(elementName)) {
						char c;
						StringBuilder Data = new StringBuilder();
						try {
							while (i < xmlContents.length()) {
								c = xmlContents.charAt(i);
								// Only "</" is treated as a tag here, so nested opening tags are
								// copied as plain characters. The first matching close ends the
								// capture: <a><a>x</a></a> yields "<a>x".
								if (c == '<' && xmlContents.charAt(i + 1) == '/') {
									foundElement = readElement(xmlContents, i)
											.toString();
									i = i + foundElement.length() + 2;
									if (foundElement
											.equalsIgnoreCase(endElement)) {
										vec.add(Data);
										// Resumes the outer scan just after the closing tag, so
										// later elements with the same name are also collected.
										continue start;
									} else {
										Data.append('<');
										Data.append(foundElement);
										Data.append('>');

									}
								} else {
									Data.append(c);
									i++;
								}
							}
						}
						catch(Exception e) {
							// If the text ends before the closing tag, that partial element is
							// dropped and the earlier matches are returned.
							return vec;
						}
					}
				} else {
					i++;
				}
			}

		} catch (Exception e) {
			return vec;
		}

		return vec;
	}

	private static StringBuffer readElementData(String str, int start) {
		StringBuffer element = new StringBuffer();

		// Reads up to the next '<' and throws if there is none.
		while (str.charAt(start) != '<') {
			element.append(str.charAt(start));
			start++;
		}

		return element;
	}

	public static String replaceAll(String sCurrentString, String sOld,
			String sNew) {
		StringBuffer sBuffer = new StringBuffer();
		int nInitPos = 0;
		int nOldStrPos = 0;

		// The search restarts on what follows each replacement, so inserted text is never
		// rescanned: replaceAll("a-b-c", "-", "+") gives "a+b+c".
		while ((nOldStrPos = sCurrentString.indexOf(sOld)) != -1) {

			sBuffer.append(sCurrentString.substring(0, nOldStrPos)
					+ sNew);

			nInitPos = sOld.length() + nOldStrPos;

			sCurrentString = sCurrentString.substring(nInitPos);

		}

		sBuffer.append(sCurrentString);

		return sBuffer.toString();

	}

	public static Hashtable<String, String> parseXMLString(String response) {

		Hashtable<String, String> hashtable = new Hashtable<String, String>();

		// Removing every space also joins words inside values, so <city>New York</city> is stored
		// as "NewYork".
		response = response.replace("\n", "");
		response = response.replace("\r", "");
		response = response.replace(" ", "");

		int i = 0;

		try {
			// skip the leading declaration or root tag
			while (response.charAt(i) != '>') {
				i++;
			}
			// Steps past the '>' of that first tag.
			i++;

			while (i < response.length()) {

				if (response.charAt(i) == '<' && response.charAt(i + 1) != '/') {
					String element = readElement(response, i).toString();

					i = i + element.length() + 2;

					// Only a tag followed directly by text becomes an entry. Container tags and
					// empty elements like <a></a> add nothing, and a repeated name overwrites the
					// earlier value.
					if (response.charAt(i) != '<') {
						String value = readElementData(response, i).toString();
						hashtable.put(element, value);
						// Adding 3 skips "</" and one character of the closing name; the remaining
						// name characters and '>' are passed one at a time by the last branch.
						i = i + value.length() + 3;
					}

				} else if (response.charAt(i) == '<' && response.charAt(i + 1) == '/') {

					String element = readElement(response, i).toString();
					i = i + element.length() + 2;
				} else {
					i++;
				}
			}

		} catch (Exception e) {
			// Any scan error discards the partial map and returns null, for example when the input
			// has no '>' at all.
			return null;
		}

		return hashtable;
	}

}
