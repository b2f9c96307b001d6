package meridian.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import meridian.util.Xml;

import org.w3c.dom.Element;

public class TemplateDefinition implements Serializable {
		
	private static final long serialVersionUID = -8741781088923964583L;

	public String id = "";
	public String forType = "";
	public String name = "";
	public String inherits = "";
	public String category = "";
	public String background = "";
    public String pattern = "";
	public Boolean searchable = true;
	public Boolean hidden = false;
	
	private String path = "";
	
	private List<String> searchKeys = new ArrayList<String>();
	
	public TemplateDefinition() {
	}
	
	public TemplateDefinition(Element e) {
		id = e.getAttribute("id");
		forType = e.getAttribute("for");
		name = e.getAttribute("name");
		inherits = e.getAttribute("inherits");
		path = e.getAttribute("path");
		category = e.getAttribute("category");
		background = e.getAttribute("background");
		pattern = e.getAttribute("pattern");
		// Search is on unless the attribute is exactly "false". A missing attribute reads as "",
		// which keeps it searchable.
		searchable = e.getAttribute("searchable").equals("false") ? false : true;
		// Only an exact "true" hides the template.
		hidden = e.getAttribute("hidden").equals("true") ? true : false;
        
        // collect the keys of child elements marked as searchable
        searchKeys = buildSearchKeys(e);
	}

	// Returns parent definition if able.
	public TemplateDefinition parent() {
		// inherits defaults to "" and getAttribute returns "" when the attribute is absent, so the
		// check passes. The lookup then decides, with the "" key giving null in the usual case.
		return inherits != null ?
			App.getCurrent().templates.get(inherits) : null;
	}
	
	// Asks parent for path if it exists.
	public String getPath() {
		// An inheriting template ignores its own path and uses its parent's path with "templates"
		// rewritten to "templates_v2". With deeper chains, the rewrite is applied only once.
		return parent() != null ? 		
			(parent().parent() != null ? parent().getPath()
				: parent().getPath().replace("templates", "templates_v2")) : path;
	}
	
	// Asks parent for search keys if it exists.
	public List<String> getSearchKeys() {
		// An inheriting template's own searchable keys are ignored in favour of the root
		// ancestor's.
		return parent() != null ?
            parent().getSearchKeys() : searchKeys;
    }
    
    /**
     * Recurses through "array" elements and does not look at their own searchable attribute. Other
     * children are not recursed into.
     */
    private static List<String> buildSearchKeys(Element element) {
        ArrayList<String> keys = new ArrayList<String>();
        for (Element child : Xml.children(element)) {
            if (child.getNodeName().equals("array")) {
                keys.addAll(buildSearchKeys(child));
            }
            else if (child.getAttribute("searchable").equals("true")) {
                keys.add(child.getAttribute("key"));
            }
        }
        
        return keys;
    }
}
