/*
 * Builds a ranked list of search hits in one of two ways: by scanning the app's in-memory
 * placemarks, pages and events for whitespace-separated terms, or by wrapping result objects from
 * a JSON response. Each local scanner creates at most one LocalSearchResult per item, and only for
 * items that match every term; points are added for each matching field. The term-based
 * constructor merges the scanners' lists and sorts them through SearchResult.compareTo: higher
 * score first, then match text. LocalSearchResult derives its title, subtitle, link and icon from
 * the wrapped Placemark, Page or Event and the template looked up for it. StandardUISearchResult
 * instead turns a suggestion object into an Intent for SearchActivity.
 */
package meridian.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import meridian.activity.SearchActivity;
import meridian.activity.SearchSuggestionProvider;
import meridian.lib.R;
import meridian.util.AnalyticsHelper;
import meridian.util.Coll;
import meridian.util.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults {
	public List<SearchResult> results;
	
	/**
	 * Runs the full search over placemarks, pages and events for the given terms.
	 */
	public SearchResults(String terms) {
		this(terms, false);
	}
	
	/**
	 * Stores the given list as is, without copying or sorting it; topResults relies on this to
	 * return a prefix.
	 */
	public SearchResults(List<SearchResult> results) {
		this.results = results;
	}
	
	/**
	 * Every scanner splits terms on whitespace and compares each piece, as given, against
	 * lower-cased text, so a piece containing upper-case letters cannot match. The merged list is
	 * sorted at the end by score, highest first, with ties ordered by match text.
	 */
	public SearchResults(String terms, boolean placemarksOnly) {
		results = new ArrayList<SearchResult>();
		
		// placemarksOnly restricts matching to placemark names; otherwise names, keywords,
		// categories, the type label and searchable meta fields all count.
		if (placemarksOnly) {
			results.addAll(startingPlacemarksForTerms(terms));
			
		} else {
			results.addAll(placemarksForTerms(terms));
		}

		// The page is tracked only for inputs longer than two characters, e.g. "caf" but not "ca";
		// the terms are URI-encoded into the path, so a space becomes %20.
		if (terms != null && terms.length() > 2) {
			AnalyticsHelper.trackPage(String.format("/%s/search/autocomplete/%s", App.getCurrent().info.trackingPrefix(), Uri.encode(terms)));
		}
		
		// Pages and events are appended after placemarks, but the order of appending does not
		// decide the final order, because the following sort reorders the whole list.
		if (!placemarksOnly) {
			results.addAll(pagesForTerms(terms));
			results.addAll(eventsForTerms(terms));
		}
		
        // Sort the results
		Collections.sort(results);
	}
	
	/**
	 * Wraps each object of the response's "results" array as a RemoteSearchResult, in array order
	 * and without sorting; getJSONArray throws JSONException when that key is missing or is not an
	 * array.
	 */
	public SearchResults(JSONObject results) throws JSONException {
		this.results = new ArrayList<SearchResult>();
		
		for (JSONObject o : Json.objects(results.getJSONArray("results"))) {
			this.results.add(new RemoteSearchResult(o));
		}
	}
	
    /**
     * Create a list of placemark results whose names contain all of the provided search terms
     */
    private List<SearchResult> startingPlacemarksForTerms(String terms) {
        
        // Search algorithm:
        // - Separate criteria by whitespace.
        // - Each term is looked up in the lower-cased placemark name; every term must be found.
        // - Scoring: a match at the start of the name scores 2, anywhere else 1.
        
        String[] termAry = terms.split("\\s+");
        // A leading space yields an empty first piece. indexOf with an empty string returns 0, so
        // that piece matches every non-empty name as a prefix and adds 2.
        List<String> criteria = Arrays.asList(termAry);
        List<SearchResult> results = new ArrayList<SearchResult>();
        
        // Iteration follows the map's values order, which only affects list order before the
        // caller sorts.
        Collection<Placemark> placemarks = App.getCurrent().placemarks.values();
        for (Placemark placemark : placemarks) {
            // ignore placemarks that belong to a related map
            if (placemark.relatedMapId.length() > 0) {
                continue;
            }
            
            TemplateDefinition template = App.getCurrent().templates.get(placemark.type);
            if (template != null && template.searchable) {
                LocalSearchResult result = null;
                
                // Every term must occur somewhere in the name, and the first miss discards the
                // placemark. Example: name "coffee shop" with terms "cof" and "shop": "cof" is at
                // index 0 for 2 points and "shop" at index 7 for 1, a total of 3.
                for (String term : criteria) {
                    // An empty name skips every term, so result stays null and the placemark is
                    // left out.
                    if (placemark.name.length() > 0) {
                        int index = placemark.name.toLowerCase(Locale.US).indexOf(term);
                        if (index == -1) {
                            // name did not match at all, so skip to the next placemark
                            result = null;
                            break;
                        }
                        
                        // The result records only the first term and the full name as its match;
                        // these later feed the subtitle and the tie-breaking during sorting.
                        if (result == null) {
                            result = new LocalSearchResult(placemark, term, placemark.name);
                        }
                        result.score += (index == 0 ? 2 : 1);
                    }
                }
                
                if (result != null) {
                    results.add(result);
                }
            }
        }
        
		return results;
	}
	
	/**
	 * Create a list of placemark results whose names, categories, large content strings, keywords, etc., match the provided search terms
	 */
	private List<SearchResult> placemarksForTerms(String terms) {
        
        // Search algorithm:
        // - Separate criteria by whitespace.
        // - Each term is looked up in the lower-cased name, keywords, categories, type and searchable meta values.
        // - Every term must match at least one of these; otherwise the placemark is skipped.
        // - Scoring: each matching property adds 2 for a match at its start, 1 elsewhere; a meta match adds 1.
        
        String[] termAry = terms.split("\\s+");
        List<String> criteria = Arrays.asList(termAry);
        List<SearchResult> results = new ArrayList<SearchResult>();
        // Buckets accepted results by type label and then by placemark name, so same-named
        // placemarks of one type collapse into one entry.
        Map<String, Map<String, LocalSearchResult>> types = new HashMap<String, Map<String, LocalSearchResult>>();
        
        Collection<Placemark> placemarks = App.getCurrent().placemarks.values();
        for (Placemark placemark : placemarks) {
            // ignore placemarks that belong to a related map
            if (placemark.relatedMapId.length() > 0) {
                continue;
            }
            
            TemplateDefinition template = App.getCurrent().templates.get(placemark.type);
            // Declared outside the term loop so that the last type label computed is still
            // available when bucketing. It stays empty for generic placemarks, which therefore
            // share one bucket.
            String typeString = "";
            
            if (template == null || !template.searchable) {
                // disabled type
                
            } else {
                LocalSearchResult result = null;
                
                for (String term : criteria) {
                    boolean nameMatch = false;
                    boolean matchesType = false;
                    boolean matchesContent = false;
                    boolean matchesCategories = false;
                    boolean matchesKeywords = false;
                    
                    // Every field is checked for each term, so one term can add points from
                    // several fields. Example: term "cafe" at the start of the name (2) and inside
                    // a category (1) gives 3 for that term. The first field to match creates the
                    // result and fixes its initial match text.
                    if (placemark.name.length() > 0) {
                        int index = placemark.name.toLowerCase(Locale.US).indexOf(term);
                        if (index != -1) {
                            if (result == null) {
                                result = new LocalSearchResult(placemark, term, placemark.name);
                            }
                            result.score += (index == 0 ? 2 : 1);
                            nameMatch = true;
                        }
                    }
                    
                    if (placemark.keywords.length() > 0) {
                        int index = placemark.keywords.toLowerCase(Locale.US).indexOf(term);
                        if (index != -1) {
                            if (result == null) {
                                result = new LocalSearchResult(placemark, term, placemark.keywords);
                            }
                            result.score += (index == 0 ? 2 : 1);
                            matchesKeywords = true;
                        }
                    }
                    
                    // Because of the break, only the first matching category counts, so several
                    // matching categories still add at most 2 per term.
                    if (placemark.categories.size() > 0) {
                        for (String cat : placemark.categories) {
                            int index = cat.toLowerCase(Locale.US).indexOf(term);
                            if (index != -1) {
                                if (result == null) {
                                    result = new LocalSearchResult(placemark, term, cat);
                                }
                                result.score += (index == 0 ? 2 : 1);
                                matchesCategories = true;
                                break;
                            }
                        }
                    }
                    
                    // Generic placemarks get no type match. The type label is the template
                    // category, or its name when the category is empty, which is the same label
                    // getType shows.
                    if (template != null && !placemark.type.equals("generic")) {
                        typeString = (template.category.length() > 0) ? template.category : template.name;
                        int index = typeString.toLowerCase(Locale.US).indexOf(term);
                        if (index != -1) {
                            if (result == null) {
                                result = new LocalSearchResult(placemark, term, typeString);
                            }
                            result.score += (index == 0 ? 2 : 1);
                            matchesType = true;
                        }
                    }
                    
                    // Searches only the meta keys the template marks searchable; getSearchKeys
                    // returns the keys of the topmost template reachable through inherits. A hit
                    // adds 1 regardless of position, and a JSON error is printed and treated as no
                    // match.
                    if (placemark.meta != null) {
                        String str = null;
                        try {
                            str = firstMatch(placemark.meta, term, template.getSearchKeys());
                        } catch (JSONException e) {
                            System.out.println("Error parsing json: " + e.getMessage());
                        }

                        if (str != null) {
                            if (result == null) {
                                result = new LocalSearchResult(placemark, term, str);
                            }
                            result.score += 1;
                            matchesContent = true;
                        }
                    }
                    
                    // A term that matches no field at all drops the whole placemark, even when
                    // earlier terms matched.
                    if (!nameMatch && !matchesType && !matchesContent && !matchesCategories && !matchesKeywords) {
                        result = null;
                        break;
                    } else if (nameMatch) {
                        result.match = placemark.name;
                    } else if (matchesType) {
                        result.match = typeString;
                    }
                }
                
                if (result != null) {
                    Map<String, LocalSearchResult> dict = types.get(typeString);
                    if (dict == null) {
                        dict = new HashMap<String, LocalSearchResult>();
                        types.put(typeString, dict);
                    }
                    
                    // if there is already a result with the same name for this type, add this placemark's id to its set
                    LocalSearchResult curObj = dict.get(placemark.name);
                    // A later duplicate adds nothing to the list; instead its id joins the first
                    // result's set, which is seeded with the first placemark's own id, so set
                    // holds every collapsed placemark. getLinkUri then routes directions to all of
                    // them, and getResultTitle reads "Nearest" when the name is empty. Score and
                    // match stay those of the first placemark.
                    if (curObj != null) {
                        if (curObj.set == null) {
                            curObj.set = new ArrayList<String>();
                            curObj.set.add(((Placemark) curObj.object).id);
                        }
                        // store IDs
                        curObj.set.add(placemark.id);
                    } else {
                        dict.put(placemark.name, result);
                        results.add(result);
                    }
                }
            }
        }
		
		return results;
	}
	
	/**
	 * Create a list of page results whose names, keywords, categories or searchable template data match the provided search terms
	 */
	private List<SearchResult> pagesForTerms(String terms) {
        
        // Search algorithm:
        // - Separate criteria by whitespace.
        // - Each term is looked up in the lower-cased name, keywords, categories and searchable template data.
        // - Every term must match at least one of these; otherwise the page is skipped.
        // - Scoring: each matching property adds 2 for a match at its start, 1 elsewhere; a template data match adds 1.
        
        String[] termAry = terms.split("\\s+");
        List<String> criteria = Arrays.asList(termAry);
        List<SearchResult> results = new ArrayList<SearchResult>();
		
        Collection<Page> pages = App.getCurrent().pages.values();
        for (Page page : pages) {
            TemplateDefinition template = App.getCurrent().templates.get(page.templateId);
            
            // Pages need a template with a non-empty path, resolved through the inherits chain,
            // and with searchable set; otherwise they are skipped.
            if (template == null || template.getPath().length() < 1 || !template.searchable) {
                // disabled type
                
            } else {
                LocalSearchResult result = null;
                
                // Same per-term rule as for placemarks, without the type label: name, keywords,
                // first matching category and searchable template data.
                for (String term : criteria) {
                    boolean nameMatch = false;
                    boolean matchesContent = false;
                    boolean matchesCategories = false;
                    boolean matchesKeywords = false;
                    
                    if (page.name.length() > 0) {
                        int index = page.name.toLowerCase(Locale.US).indexOf(term);
                        if (index != -1) {
                            if (result == null) {
                                result = new LocalSearchResult(page, term, page.name);
                            }
                            result.score += (index == 0 ? 2 : 1);
                            nameMatch = true;
                        }
                    }
                    
                    if (page.keywords.length() > 0) {
                        int index = page.keywords.toLowerCase(Locale.US).indexOf(term);
                        if (index != -1) {
                            if (result == null) {
                                result = new LocalSearchResult(page, term, page.keywords);
                            }
                            result.score += (index == 0 ? 2 : 1);
                            matchesKeywords = true;
                        }
                    }
                    
                    if (page.categories.size() > 0) {
                        for (String cat : page.categories) {
                            int index = cat.toLowerCase(Locale.US).indexOf(term);
                            if (index != -1) {
                                if (result == null) {
                                    result = new LocalSearchResult(page, term, cat);
                                }
                                result.score += (index == 0 ? 2 : 1);
                                matchesCategories = true;
                                break;
                            }
                        }
                    }
                    
                    // Template data is matched the same way as placemark meta, adding 1 on a hit
                    // whatever its position.
                    if (page.templateData != null) {
                        String str = null;
                        try {
                            str = firstMatch(page.templateData, term, template.getSearchKeys());
                        } catch (JSONException e) {
                            System.out.println("Error parsing json: " + e.getMessage());
                        }

                        if (str != null) {
                            if (result == null) {
                                result = new LocalSearchResult(page, term, str);
                            }
                            result.score += 1;
                            matchesContent = true;
                        }
                    }
                    
                    if (!nameMatch && !matchesCategories && !matchesContent && !matchesKeywords) {
                        result = null;
                        break;
                    } else {
                        // Only a name match overrides the match text; otherwise it stays the text
                        // from the first field matched.
                        if (nameMatch) {
                            result.match = page.name;
                        }
                    }
                }
                
                if (result != null) {
                    results.add(result);
                }
            }
        }
		
		return results;
	}
	
	private List<SearchResult> eventsForTerms(String terms) {
        
        // Search algorithm:
        // - Separate criteria by whitespace.
        // - Each term is looked up in the lower-cased event name and categories.
        // - Every term must match at least one of these; otherwise the event is skipped.
        // - Scoring: each matching property adds 2 for a match at its start, 1 elsewhere.

        String[] termAry = terms.split("\\s+");
        List<String> criteria = Arrays.asList(termAry);
        List<SearchResult> results = new ArrayList<SearchResult>();
        // Names of events already returned. An event is skipped when an earlier accepted event had
        // the same name, so only the first in iteration order appears. Names of events that failed
        // to match are not recorded and can still be matched later.
        List<String> names = new ArrayList<String>();
        
        Collection<Event> events = App.getCurrent().events.values();
        for (Event event : events) {
            if (names.contains(event.name)) {
                // already have one of these in the index
                
            } else {
                LocalSearchResult result = null;
                
                for (String term : criteria) {
                    boolean nameMatch = false;
                    boolean matchesCategories = false;
                    
                    if (event.name.length() > 0) {
                        int index = event.name.toLowerCase(Locale.US).indexOf(term);
                        if (index != -1) {
                            if (result == null) {
                                result = new LocalSearchResult(event, term, event.name);
                            }
                            result.score += (index == 0 ? 2 : 1);
                            nameMatch = true;
                        }
                    }
                    
                    if (event.categories.size() > 0) {
                        for (String cat : event.categories) {
                            int index = cat.toLowerCase(Locale.US).indexOf(term);
                            if (index != -1) {
                                if (result == null) {
                                    result = new LocalSearchResult(event, term, cat);
                                }
                                result.score += (index == 0 ? 2 : 1);
                                matchesCategories = true;
                                break;
                            }
                        }
                    }
                    
                    // Events match only on name and categories; a term hitting neither discards
                    // the event.
                    if (!nameMatch && !matchesCategories) {
                        result = null;
                        break;
                    }
                }
                
                if (result != null) {
                    results.add(result);
                    names.add(event.name);
                }
            }
        }
        
		return results;
	}
	
	/**
	 * Returns the original-case string of the first searchable key whose lower-cased value
	 * contains term, following the object's key iteration order, or null. String values count only
	 * when their key is in searchable. Arrays are walked and their object entries searched
	 * recursively with the same key list, so plain strings inside arrays and object values not
	 * held in an array are not searched. Example: {"rooms":[{"title":"Cafe West"}]} with
	 * searchable ["title"] and term "west" returns "Cafe West".
	 */
	private static String firstMatch(JSONObject object, String term, List<String> searchable) throws JSONException {
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object o = object.get(name);
            if (o instanceof String) {
                if (searchable.contains(name)) {
                    String value = ((String)o).toLowerCase(Locale.US);
                    if (value.contains(term)) {
                        return (String) o;
                    }
                }
            } else if (o instanceof JSONArray) {
            	JSONArray array = (JSONArray) o;
            	for (int i = 0; i < array.length(); i++) {
                    Object entry = array.get(i);
                    if (entry instanceof JSONObject) {
                        String value = firstMatch((JSONObject)entry, term, searchable);
                        if (value != null && value.length() > 0) {
                            return value;
                        }
                    }                    
                }
            }
        }
        
        return null;
    }
	
	/*
	 * Returns the first <result_total> results.
	 */
	public SearchResults topResults(int result_total) {
		// When result_total exceeds the size, the whole list is used. The new instance holds a
		// subList view backed by this list rather than a copy, so structural changes to this list
		// invalidate it. A negative count makes subList throw IndexOutOfBoundsException.
		if (result_total > results.size())		
			return new SearchResults(results.subList(0, results.size()));
		return new SearchResults(results.subList(0, result_total));
	}
	
	/**
	 * Built from one server response object. optString returns an empty string for missing keys,
	 * so an absent or empty link, image or decorator_link leaves its Uri null.
	 */
	static public class RemoteSearchResult extends SearchResult {
		public Uri imageUri;
		public Uri decoratorUri;
		public Decorator decorator;
		
		public RemoteSearchResult(JSONObject o) throws JSONException {
			title = o.optString("title");
			subtitle = o.optString("subtitle");
			
			String uri = o.optString("link");
			if (uri.length() > 0)
				linkUri = Uri.parse(uri);
			
			uri = o.optString("image");
			if (uri.length() > 0)
				imageUri = Uri.parse(uri);
			
			uri = o.optString("decorator_link");
			if (uri.length() > 0)
				decoratorUri = Uri.parse(uri);

			// decorator stays null unless the response holds a JSON object under "decorator".
			JSONObject decoratorData = o.optJSONObject("decorator");
			if (decoratorData != null)
				decorator = new Decorator(decoratorData);
		}		
	}
	
	/**
	 * Wraps one local Placemark, Page or Event hit. The displayed title and the link are derived
	 * from the wrapped object each time they are read, while subtitle is computed from match
	 * whenever setMatch runs.
	 */
	static public class LocalSearchResult extends SearchResult implements Serializable {
		public Object object;
		/**
		 * Holds only the term that created the result, not the full query; getMatchString looks
		 * for it inside match.
		 */
		public String terms = "";
		public String match = "";
		/**
		 * Raised by the scanners as fields match; higher scores sort first.
		 */
		public Integer score = 0;
		/**
		 * Ids of same-named placemarks of one type collapsed into this result, the first included;
		 * null when there was no duplicate.
		 */
		public List<String> set;
		
		private static final long serialVersionUID = -2817303297366457036L;

        /**
         * Placed between the type label and the title, e.g. "Cafe › West Wing".
         */
        private final static String SEPARATOR = " \u203A ";
		
		/**
		 * setMatch reads object and terms through getMatchString, so both must be assigned before
		 * it is called.
		 */
		public LocalSearchResult(Object object, String terms, String match) {
			this.terms = terms;
			this.object = object;
			setMatch(match);
		}
		
		public void setMatch(String match) {
			this.match = match;
			this.subtitle = getMatchString();
		}
		
		public Placemark getPlacemark() {
			return this.object != null && this.object instanceof Placemark ? 
					(Placemark) this.object : null;
		}
		
		public String getTitle() {
			return displayTitle();
		}
		
		/**
		 * Builds a relative Uri from the wrapped object's kind; a null or other kind yields an
		 * empty Uri. Placemarks with a detail view link to it unless forDirections is set;
		 * otherwise directions go to the collapsed set, joined with commas and URI-encoded, or to
		 * the single id. Example: set [a, b] gives placemarks/directions?to=a%2Cb.
		 */
		public Uri getLinkUri(boolean forDirections) {
			String uri = "";
			
			if (object != null) {
				if (object instanceof Placemark) {
					Placemark placemark = (Placemark) object;
					if (!forDirections && placemark.hasDetail()) {
						uri = "placemarks/" + placemark.id;
					} else if (set != null) {
						uri = "placemarks/directions?to=" + Uri.encode(Coll.join(set, ","));
					} else {
						uri = "placemarks/directions?to=" + placemark.id;
					}
				} else if (object instanceof Page) {
					Page page = (Page) object;
					uri = "pages/" + page.id;
				} else if (object instanceof Event) {
					Event event = (Event) object;
					uri = "events/" + event.id;
				}
			}
			
			return Uri.parse(uri);
		}

		/**
		 * Empty for a null or unknown object; a nameless placemark with a collapsed set is titled
		 * "Nearest".
		 */
		public String getResultTitle() {
			String str = "";
			
			if (object != null) {			
				if (object instanceof Placemark) {
					Placemark placemark = (Placemark) object;
					if (placemark.name.length() < 1 && set != null) {
						str = "Nearest";
					} else {
						str = placemark.name;
					}
				} else if (object instanceof Page) {
					Page page = (Page) object;
					str = page.name;
				} else if (object instanceof Event) {
					Event event = (Event) object;
					str = event.name;
				}
			}
			
			return str;
		}
		
		/**
		 * Placemarks take their label from the template: category first, else name. A label of
		 * exactly "Placemark", or an unknown template, gives null. Events are labelled "Event" and
		 * pages have no label.
		 */
		public String getType() {
			String type = null;
			
	        if (object instanceof Placemark) {
	            Placemark placemark = (Placemark) object;
	            
	            TemplateDefinition template = App.getCurrent().templates.get(placemark.type);
	        	if (template != null) {
	        		type = (template.category.length() > 0) ? template.category : template.name;
	        		if (type.equals("Placemark"))
	        			type = null;
	            }
	            
	        } else if (object instanceof Event) {
	        	type = "Event";
	        }
	        
	        return type;
		}
		
		/**
		 * Prefixes the type label when there is one, e.g. type "Restroom" and name "Level 2" give
		 * "Restroom › Level 2".
		 */
		public String displayTitle() {
            String title = getResultTitle();
            String type = getType();
	        
            if (type != null) {
                title = type + SEPARATOR + title;
            }
	        
	        return title;
		}
		
		/**
		 * Subtitle text: empty when match is just the title or the type label, since displayTitle
		 * already shows those.
		 */
		public String getMatchString() {
	        String matchString = "";
            String type = getType();
            
            boolean titleMatches = getResultTitle().equals(match);
            boolean typeMatches = (type != null && type.equals(match)) ? true : false;
            
            if (!titleMatches && !typeMatches) {
            	// Looks for the term in match in its original case; when it is not found the index
            	// is -1 and the whole match is used. Example: a term at index 20 gives an ellipsis
            	// plus match from index 8, so 12 characters precede the term.
            	int findIndex = match.indexOf(terms);
            	// keep at most 12 characters ahead of the search term
            	if (findIndex > 12) {
            		matchString = "\u2026" + match.substring(findIndex - 12);
            	} else {
            		matchString = match;
            	}
            }
	        
	        return matchString;
		}
		
        /**
         * Placemarks without a detail view get the pin icon, since their non-directions link also
         * leads to directions.
         */
        public int disclosureResource(boolean withTablet) {
        	int d = withTablet ? R.drawable.mr_disclosure_indicator_large :
        		R.drawable.mr_disclosure_indicator;
        	
            if (object != null && object instanceof Placemark && !((Placemark) object).hasDetail()) {
                d = withTablet ? R.drawable.mr_disclosure_pin_large : R.drawable.mr_disclosure_pin;
            }

            return d;
        }
		
		/**
		 * This overload takes a LocalSearchResult, so it is not the Comparable method. Sorting a
		 * List<SearchResult> goes through SearchResult.compareTo, which applies the same rule.
		 */
		public int compareTo(LocalSearchResult another) {
			int v = another.score.compareTo(score);
			return v == 0 ? match.compareTo(another.match) : v; 
		}
	}
	
	/**
	 * Wraps one suggestion object; isValid reports whether the constructor accepted it, and a
	 * rejected object keeps a null action and no destination.
	 */
	static public class StandardUISearchResult extends SearchResult {
		private String label;
		private String kind;
		private String type;
		private String groupedBy;
		private boolean isFacility;
		
		public String data;
		public String action;
		private List<Placemark> destination;
		
		private boolean isValid = false;
		
		public StandardUISearchResult(JSONObject object, boolean isForDirectionsSearch,
				List<Placemark> nearestPlacemarks) {
            label = object.optString("label");
            kind = object.optString("kind");
            type = object.optString("type");
            // Null rather than empty when the key is absent, which the validity and label checks
            // below rely on.
            groupedBy = object.optString("grouped_by", null);
            isFacility = object.optBoolean("is_facility");
            data = object.toString();
            
            // in directions searches disallow grouped types; always disallow pages that are not listable
            if ((!isForDirectionsSearch || groupedBy == null) && 
            		(!kind.equals("page") || SearchSuggestionProvider.LISTABLES.contains(type))) {
                
                // A directions search uses the custom action and keeps nearestPlacemarks as the
                // destination; any other search views the result.
                action = isForDirectionsSearch ? "meridian.GetDirections" : Intent.ACTION_VIEW;  
                
                if (action == "meridian.GetDirections") {
                    destination = nearestPlacemarks;
                }
                
                isValid = true;
                
                // Grouped facility suggestions read as "Nearest <label>", e.g. "Nearest Restroom".
                if (isFacility && groupedBy != null) {
                	label = String.format("Nearest %s", label);
                }
                subtitle = "";
            }
		}
		
		public boolean isValid() {
			return isValid;
		}

		/**
		 * Facilities use the disclosure arrow; other kinds get a placemark or event icon, and
		 * anything else gets the arrow.
		 */
		public int disclosureResource(boolean withTablet) {
            int resId = isFacility ? (withTablet ? R.drawable.mr_disclosure_indicator_large :
            		R.drawable.mr_disclosure_indicator) :
                (kind.equals("placemark") ? R.drawable.mr_search_icon_placemark :
                	kind.equals("event") ? R.drawable.mr_search_icon_event :
                		R.drawable.mr_disclosure_indicator);
            
            return resId;
        }
		
		public String getTitle() {
			return label;
		}
		
		/**
		 * Hands SearchActivity the whole suggestion JSON under intent_extra_data_key; in a
		 * directions search the nearest placemarks also travel as a serialized extra.
		 */
		public Intent generateIntent(Context context) {
            Intent intent = new Intent(action, null, context, SearchActivity.class);
            intent.putExtra("intent_extra_data_key", data);
            if (action == "meridian.GetDirections") {
                intent.putExtra("meridian.ToNearestPlacemark", (Serializable) destination);
            }
            
            return intent;
		}
	}
	
	/**
	 * Base result, used directly for simple hits and extended by the other result types; it is the
	 * Comparable type that Collections.sort relies on.
	 */
	static public class SearchResult implements Comparable<SearchResult> {
		public Uri linkUri;
		public String title = "";
		public String subtitle = "";
		
		public Placemark getPlacemark() {
			return null;
		}
		
		public String getTitle() {
			return title;
		}
		
		public Uri getLinkUri(boolean forDirections) {
			return linkUri;
		}
		
        public String toString() {
            return title;
        }
        
        /**
         * Two local results are ordered by score descending, then by match ascending. Example:
         * scores 5 and 3 put the 5 first, and two results scoring 3 are ordered by their match
         * text. Any other pairing compares titles; LocalSearchResult's constructor leaves the
         * title field empty, so in a mixed pair it compares as an empty string unless that field
         * is assigned.
         */
        public int compareTo(SearchResult another) {
        	if (this instanceof LocalSearchResult && another instanceof LocalSearchResult) {
        		LocalSearchResult thisObject = (LocalSearchResult) this;
        		LocalSearchResult anotherObject = (LocalSearchResult) another;
        		int v = anotherObject.score.compareTo(thisObject.score);
        		return v == 0 ? thisObject.match.compareTo(anotherObject.match) : v;
        		
        	} else {
        		return title.compareTo(another.title);
        	}
        }
        
        /**
         * Default row accessory; local and suggestion results override it with pins and kind
         * icons.
         */
        public int disclosureResource(boolean withTablet) {
        	return withTablet ? R.drawable.mr_disclosure_indicator_large :
        		R.drawable.mr_disclosure_indicator;
        }
	}
}
