/*
 * Small DOM helpers that turn NodeLists into lists of elements and find nested elements by a
 * dotted path. valueWithPath builds on descendantWithPath, which builds on child. A path such as
 * "a.b@id" therefore walks child elements by name and then reads an attribute.
 */
package meridian.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Xml 
{
	public static List<Element> iterable (NodeList list) {
		
		List<Element> array = new ArrayList<Element>();
		// Text, comment and other non-element nodes are skipped, so the list can be shorter than
		// getLength.
		for (int i = 0; i < list.getLength(); ++i) {
			
			Node node = list.item(i);
			if (node instanceof Element) {
				
				array.add((Element) node);
			}
		}
		
		return array;
	}
	
	public static List<Element> children(Node node) {
		
		return node != null ? iterable(node.getChildNodes()) : new ArrayList<Element>();
	}
	
	public static Element child (Node parent, String name) {
		
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			
			Node node = children.item(i);
			// Only the first direct child with a matching name is returned; deeper levels are not
			// searched.
			if (node instanceof Element && node.getNodeName().equals(name)) {
				
				return (Element) node;
			}
		}
		
		return null;
	}

	public static Element descendantWithPath (Element element, String path) {
		
		String[] keys = path.split("\\.");
		for (String key : keys) {

			// Once a step finds no child, element stays null for the remaining keys, so the method
			// returns null rather than throwing.
			if (element != null) {
				
				element = child(element, key);
			}		
		}
		
		return element;
	}
	
	public static String valueWithPath (Element element, String path) {
		
		String[] comps = path.split("@");
		element = descendantWithPath (element, comps[0]);
		
		// For "a.b@id" this returns the id attribute of the element at a.b. Without an @ part it
		// returns that element's node value, and a missing element gives null.
		return element != null ? comps.length > 1 ? element.getAttribute(comps[1]) : element.getNodeValue() : null;
	}
}
