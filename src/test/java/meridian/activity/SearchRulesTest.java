/*
 * Builds a small App in memory before each test and checks what SearchActivity.search returns for
 * it, and in what order. The app has four XML template definitions, four placemarks, one page and
 * two events, and it is made current through App.setCurrent so search reads it from there. The
 * second argument of search switches to a placemark-only mode. The links helper turns each result
 * list into its link URIs, so every assertion compares both which results come back and their
 * order.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import meridian.model.App;
import meridian.model.AppInfo;
import meridian.model.Event;
import meridian.model.Page;
import meridian.model.Placemark;
import meridian.model.SearchResults;
import meridian.model.SearchResults.SearchResult;
import meridian.model.TemplateDefinition;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

/** The search rules of SearchResults as SearchActivity and the suggestions use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchRulesTest {

	/**
	 * Runs before every test and replaces the current App, so a placemark that one test adds (as
	 * p5 below) is gone in the next.
	 */
	@Before
	public void app() throws Exception {
		App app = new App();
		app.info = new AppInfo("a1", "Test");
		// Only 'cafe' carries a category, 'room' has no path, and 'hidden' is marked
		// searchable='false'; the assertions expect room placemarks to link to directions and the
		// cafe placemark to link to itself.
		for (String t : new String[] { "<t id='cafe' name='Cafe' category='Food' path='cafe.html'/>",
				"<t id='room' name='Room'/>", "<t id='page' name='Page' path='page.html'/>",
				"<t id='hidden' name='Hidden' path='h.html' searchable='false'/>" }) {
			// Each string is parsed into its own DOM document, and its root element becomes a
			// TemplateDefinition, stored under its id.
			TemplateDefinition d = new TemplateDefinition(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(t))).getDocumentElement());
			app.templates.put(d.id, d);
		}
		for (String p : new String[] { "{id:'p1',type:'cafe',name:'Main Cafe',keywords:'coffee'}",
				"{id:'p2',type:'room',name:'Cafeteria Hall',categories:['Dining']}",
				"{id:'p3',type:'hidden',name:'Cafe Secret'}", "{id:'p4',type:'room',name:'Lobby',categories:['Dining']}" }) {
			// map_id and the point (1,1) are added to every placemark here rather than written in
			// each string.
			Placemark placemark = new Placemark(new JSONObject(p).put("map_id", "m").put("x", 1).put("y", 1));
			app.placemarks.put(placemark.id, placemark);
		}
		// The page's name is Hours, so it can match "cafe" only through its keywords.
		app.pages.put("g1", new Page(new JSONObject("{id:'g1',name:'Hours',template_id:'page',keywords:'cafe times'}")));
		app.events.put("e1", new Event(new JSONObject("{id:'e1',name:'Jazz',categories:['Music']}")));
		// Two events with the same name and category, so the search has to fold them into one
		// result.
		app.events.put("e2", new Event(new JSONObject("{id:'e2',name:'Jazz',categories:['Music']}")));
		App.setCurrent(app);
	}

	/**
	 * Keeps the result order; the list's toString gives the "[a, b]" form the assertions compare
	 * against.
	 */
	private static List<String> links(List<SearchResult> results, boolean forDirections) {
		List<String> links = new ArrayList<String>();
		for (SearchResult r : results)
			links.add(r.getLinkUri(forDirections).toString());
		return links;
	}

	@Test
	public void namesKeywordsCategoriesAndTypesMatchEveryTerm() {
		// a name start scores 2, a match inside 1; searchable=false types are left out; the query is lower-cased
		assertEquals("[placemarks/directions?to=p2, pages/g1, placemarks/p1]", links(SearchActivity.search(" CAFE ", false), false).toString());
		// "coffee" appears only in p1's keywords.
		assertEquals("[placemarks/p1]", links(SearchActivity.search("coffee", false), false).toString());
		// "food" matches p1 through its template's category Food, not through the placemark
		// itself.
		assertEquals("[placemarks/p1]", links(SearchActivity.search("food", false), false).toString());
		// p2 and p4 both list the category Dining.
		assertEquals(2, SearchActivity.search("dining", false).size());
		assertEquals(1, SearchActivity.search("music", false).size()); // events with one name count once
		// Every term must match one item: only p1 has both "main" and "cafe".
		assertEquals("[placemarks/p1]", links(SearchActivity.search("main cafe", false), false).toString());
		// p4 matches "lobby" and others match "cafe", but no single item matches both, so nothing
		// is returned.
		assertEquals(0, SearchActivity.search("cafe lobby", false).size());
		assertEquals(0, SearchActivity.search("", false).size());
	}

	@Test
	public void placemarkOnlySearchMatchesNamesAndLinksToDirections() {
		// Here only placemark names count, and both results link to directions because
		// forDirections is true.
		assertEquals("[placemarks/directions?to=p2, placemarks/directions?to=p1]",
				links(SearchActivity.search("cafe", true), true).toString());
		// "coffee" is only a keyword and "hours" is only a page name, so neither matches in this
		// mode.
		assertEquals(0, SearchActivity.search("coffee", true).size());
		assertEquals(0, SearchActivity.search("hours", true).size());
	}

	@Test
	public void placemarksOfOneTypeAndNameAreOneResultWithDirectionsToAll() throws Exception {
		// Same type and name as p2, at another point.
		Placemark twin = new Placemark(new JSONObject("{id:'p5',type:'room',name:'Cafeteria Hall',map_id:'m',x:2,y:2}"));
		App.getCurrent().placemarks.put(twin.id, twin);
		// The two placemarks become one result whose directions link holds both ids, with the
		// comma URL-encoded as %2C.
		assertEquals("[placemarks/directions?to=p2%2Cp5]", links(SearchActivity.search("cafeteria", false), true).toString());
	}

	@Test
	public void topResultsKeepTheBestFirst() {
		// "cafe" gives three results, and topResults(2) keeps the first two in their order.
		SearchResults top = new SearchResults(SearchActivity.search("cafe", false)).topResults(2);
		assertEquals("[placemarks/directions?to=p2, pages/g1]", links(top.results, false).toString());
		// Asking for more than there are returns all three.
		assertEquals(3, new SearchResults(SearchActivity.search("cafe", false)).topResults(9).results.size());
	}
}
