/*
 * Turns Meridian entities (list items, templates, pages, events, placemarks) and Meridian URIs
 * into Intents for the app's activities. The targets are the hosted browser, list, tabbed,
 * template-rendering and directions screens, or a plain ACTION_VIEW. createIntent is the URI entry
 * point: it dispatches on the first path segment to the entity-specific builders. Those builders
 * mostly end in createIntentForTemplate or in a TemplateViewActivity intent. Lookups read the
 * shared state from App.getCurrent(), and most branches depend on its info.isStandardUI flag.
 * Several builders print an error and return null when a referenced entity or template is missing.
 * The broadcast helpers share one action name and one extra key.
 */
package meridian.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meridian.location.LocationHelper;
import meridian.location.MeridianLocation;
import meridian.model.App;
import meridian.model.Event;
import meridian.model.ListItem;
import meridian.model.Page;
import meridian.model.Placemark;
import meridian.model.TemplateDefinition;
import meridian.util.MeridianResources;

/** This class is responsible for creating appropriate intents, and creating the correct activities for Meridian
 *  Applications, given either a Meridian URL, or given some Meridian entity that should get rendered. 
 *  
 * */

public class IntentBuilder {

	/**
	 * Chooses a target by kind, then by type. Any page type without its own branch, and any
	 * non-page kind, falls through to a TemplateViewActivity intent named after a template file.
	 * For example, kind "event" gives "event.html", and a page of type "slideshow" gives
	 * "slideshow.html". kind and type are compared by calling equals on the fields themselves, so
	 * neither may be null.
	 */
	public static Intent createIntentForListItem(Context context, ListItem listItem) {
	    String templateName = null;
        String templateTitle = listItem.getTitle();

	    if (listItem.kind.equals("page")) {
	        if (listItem.type.equals("webpage")) {
	            // A missing url attribute gives null here, which sends the item to the hosted
	            // browser by its identifier instead of by an address.
	            String urlstring = listItem.attributes.optString("url", null);
	            
	            if (urlstring == null) {
	                return HostedBrowserActivity.createBrowseIntent(
	                        context, listItem.identifier);
	            } else {
	            
	                Uri uri = Uri.parse(urlstring);
	                // A URL without a scheme makes getScheme() return null and goes to createIntent.
	                // Both http and https pass this prefix test.
	                if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
	                    // mode must be exactly "hosted" to set the hosted flag; any other value,
	                    // or an absent one, leaves it false.
	                    boolean clientMode = listItem.attributes.optString("mode").equals("hosted");
	                    
	                    return new Intent(context, HostedBrowserActivity.class).putExtra(
	                            "meridian.hb.urlkey", urlstring)
	                            .putExtra("meridian.hb.titlekey", listItem.getTitle())
	                            .putExtra("meridian.hb.hostedKey", clientMode);
	                } else {
	                    // Non-web schemes and scheme-less addresses are resolved as Meridian URIs,
	                    // so a value such as "placemarks/7" is routed like an in-app link.
	                    return createIntent(context, uri);
	                }
	            }
                
            } else if (listItem.type.equals("list")) {
                // Builds a relative list address from the current app id and this item's
                // identifier; for app 5 and item 12 the extra becomes "list?id=5&page_id=12".
                String urlstring = String.format("list?id=%s&page_id=%s", App.getCurrent().info.id, listItem.identifier);
                return new Intent(context, ListViewActivity.class).putExtra("meridian.ListUrl",
                        urlstring).putExtra("meridian.ListTitle", listItem.getTitle());
            	
            } else if (listItem.type.equals("tabs") || listItem.type.equals("flightstats")) {
                // Both tab-style types are handed to TabbedListActivity together with the whole
                // item.
                return TabbedListActivity.createIntent(context, listItem);

            } else {
                if (listItem.type.equals("default")) {
                    templateName = "default_page.html";
                
                } else if (listItem.type.equals("list") || listItem.type.equals("event_list")) {
                    // Only event_list reaches this mapping, because list pages were taken by the
                    // earlier branch; it reuses the list template.
                    templateName = "list.html";
                
                } else {
                    // Any other page type names its template file directly, e.g. "poster" gives
                    // "poster.html".
                    templateName = String.format("%s.html", listItem.type);
                }
                
            }

        } else {
        	// Non-page kinds are rendered by a template named after the kind alone; their type is
        	// ignored.
        	templateName = String.format("%s.html", listItem.kind);
        
	    }

        // Kind, template name, title and identifier are always sent together, under the same extra
        // keys the page, event and placemark builders use.
        return new Intent(context, TemplateViewActivity.class)
                .putExtra("meridian.TemplateKind", listItem.kind)
                .putExtra("meridian.TemplateName", templateName)
                .putExtra("meridian.TemplateTitle", templateTitle)
                .putExtra("meridian.TemplateKindId", listItem.identifier);
    }


	/**
	 * Prints an error and returns null when the current app has no definition under
	 * templateIdentifier. The query string is passed through unchanged.
	 */
	public static Intent createIntentForTemplate(Context context, String templateIdentifier, String templateQuery) {
		TemplateDefinition templateDefinition = App.getCurrent().templates.get(templateIdentifier);
		Intent intent = null;

	    if (templateDefinition != null) {
	        intent = new Intent(context, TemplateViewActivity.class)
	                .putExtra("meridian.TemplateId", templateIdentifier)
	                .putExtra(TemplateViewActivity.TEMPLATE_QUERY, templateQuery);
	    
	    } else {
			System.out.println("ERROR - no template found for identifier: " + templateIdentifier);
		}	
	    
		return intent;
	}
	

    public static Intent createIntentForPage(Context context, String pageIdentifier) {
        Intent intent = null;

        // Standard UI renders every page through page.html with an empty title and never looks the
        // page up, so an unknown id still yields an intent.
        if (App.getCurrent().info.isStandardUI) {
            intent = new Intent(context, TemplateViewActivity.class)
                    .putExtra("meridian.TemplateName", "page.html")
                    .putExtra("meridian.TemplateKind", "page")
                    .putExtra("meridian.TemplateTitle", "")
                    .putExtra("meridian.TemplateKindId", pageIdentifier);
        
        } else {
            // Legacy apps delegate to the page's own template, with the page id and URL-encoded
            // name in the query. For example, page 3 named "Gate A" gives
            // "page_id=3&title=Gate%20A". The result is null if the page or its template is
            // missing.
            Page page = App.getCurrent().pages.get(pageIdentifier);

            if (page != null) {
                intent = createIntentForTemplate(context, page.templateId,
                        "page_id=" + page.id + "&title=" + Uri.encode(page.name));
            
            } else {
                System.out.println("ERROR - no page found for identifier: " + pageIdentifier);            
            }
        }

        return intent;
    }

    public static Intent createIntentForEvent(Context context, String eventIdentifier) {
        Intent intent = null;
        
        // As with pages, standard UI skips the lookup and always uses event.html with a fixed
        // title.
        if (App.getCurrent().info.isStandardUI) {
            intent = new Intent(context, TemplateViewActivity.class)
                    .putExtra("meridian.TemplateName", "event.html")
                    .putExtra("meridian.TemplateKind", "event")
                    .putExtra("meridian.TemplateTitle", "Event")
                    .putExtra("meridian.TemplateKindId", eventIdentifier);

        } else {
            Event event = App.getCurrent().events.get(eventIdentifier);
    
            if (event != null) {
                // The event goes to the fixed "event" template by its encoded name, which is used
                // for both name and title; its identifier is not in the query.
                String encodedName = Uri.encode(event.name);
                intent = createIntentForTemplate(context, "event", "name=" + encodedName + "&title=" + encodedName);
            } else {
                System.out.println("ERROR - no event found for identifier: " + eventIdentifier);
            }
        }
        return intent;
    }

    public static Intent createIntentForPlacemarkId(Context context, String placemarkIdentifier) {
        Intent intent = null;
        App app = App.getCurrent();
        
        // Legacy and SDK apps resolve the placemark first. An unknown id gives a null placemark,
        // and createIntentForPlacemark then returns null.
        if (!app.info.isStandardUI || app.info.isSDK) {
            Placemark placemark = app.placemarks.get(placemarkIdentifier);
            intent = createIntentForPlacemark(context, placemark);

        } else {
            intent = new Intent(context, TemplateViewActivity.class)
                    .putExtra("meridian.TemplateName", "placemark.html")
                    .putExtra("meridian.TemplateKind", "placemark")
                    .putExtra("meridian.TemplateTitle", "Placemark")
                    .putExtra("meridian.TemplateKindId", placemarkIdentifier);

        }
        
        return intent;
    }
    
    public static Intent createIntentForPlacemark(Context context, Placemark placemark) {        
        Intent intent = null;
        App app = App.getCurrent();

        // Uses the same UI test as createIntentForPlacemarkId, so both paths agree on which screen
        // a placemark reaches.
        if (!app.info.isStandardUI || app.info.isSDK) {
            if (placemark != null) {
                // determine if there exists a template that will handle this Placemark, if it does, create the
                // activity to render that template
                
                TemplateDefinition templateDefinition = App.getCurrent().templates.get(placemark.type);
                
                // A template counts only if its path is non-empty. The placemark's type doubles as
                // the template identifier, so a placemark of type "gate" needs a template "gate".
                if (templateDefinition != null && templateDefinition.getPath().length() > 0) {
                    intent = createIntentForTemplate(context, placemark.type,
                            "placemark_id=" + placemark.id + "&title=" + Uri.encode(placemark.name));
                } else {
                    System.out.println(
                            "Tried to create a controller for a placemark without a valid template containing " +
                            "a path to a template file. Placemark identifier: " + placemark.id);
                }
            }
        } else {
            
            // This branch reads placemark.name and placemark.id, so a null placemark is only
            // tolerated on the branch above.
            intent = new Intent(context, TemplateViewActivity.class)
                    .putExtra("meridian.TemplateName", "placemark.html")
                    .putExtra("meridian.TemplateKind", "placemark")
                    .putExtra("meridian.TemplateTitle", placemark.name)
                    .putExtra("meridian.TemplateKindId", placemark.id);
        }

        return intent;
    }

	/**
	 * A URI counts as in-app when it has no host, has the host "fakedomain" in any letter case, or
	 * carries the app's own url_scheme; anything else becomes a plain ACTION_VIEW. In-app URIs
	 * dispatch on the first path segment, with the second segment as identifier. Unhandled
	 * namespaces and unhandled page types leave the result null.
	 */
	public static Intent createIntent(Context context, Uri uri) {
		Intent intent = null;

		if (uri.getHost() == null
		        || uri.getHost().equalsIgnoreCase("fakedomain")
		        || uri.getScheme().equals(MeridianResources.getString(context, "url_scheme"))) {
			List<String> pathComponents = uri.getPathSegments();

			if (pathComponents.size() >= 1) {
				String namespace = pathComponents.get(0);
				String identifier = (pathComponents.size() >= 2) ? pathComponents.get(1) : null;
				
				// A lone segment is itself a template id, so "/schedule" and "/templates/schedule"
				// reach the same template, with the URI's query forwarded as-is.
				if (namespace.equals("templates")
				        || identifier == null) {
					String templateIdentifier = (identifier != null) ? identifier
							: namespace;

					TemplateDefinition templateDefinition = App.getCurrent().templates.get(templateIdentifier);

					if (templateDefinition != null) {
						intent = createIntentForTemplate(context, templateIdentifier,
						        uri.getQuery());
						
					} else {
						System.out.println("ERROR - no template found for identifier: "
								+ templateIdentifier);
					}
					
				} else if (namespace.equals("placemarks") && identifier != null) {
					// The id "directions" is reserved and never reaches the placemark lookup
					// below.
					if (identifier.equals("directions")) {
						// Expects "to" as a comma-separated list of placemark ids. If the
						// parameter is missing, there is nothing to route to and null is returned. Ids that are
						// not found add null entries to the list.
						String toIds = uri.getQueryParameter("to");
						if (toIds == null) {
						    return null;
						}
						String[] ids = toIds.split(",");
						List<Placemark> placemarks = new ArrayList<Placemark>();
						
						for (String id : ids) {
							Placemark p = App.getCurrent().placemarks.get(id);
	                        placemarks.add(p);
						}
						
                        // Only the current App is passed on, so the directions builder takes its
                        // context from App.getCurrent() rather than from context.
                        return createDirectionsIntent(App.getCurrent(), placemarks);            
					}
					
					intent = createIntentForPlacemarkId(context, identifier);
					
				
				} else if (namespace.equals("events") && identifier != null) {
					intent = createIntentForEvent(context, identifier);
				
				} else if (namespace.equals("pages") && identifier != null) {				 
                    // A legacy app shows the page through its own template.
                    if (!App.getCurrent().info.isStandardUI) {
                        return createIntentForPage(context, identifier);
                    }
                    // Under standard UI the template comes from the type query parameter, with
                    // event_list folded into list. For example,
                    // "pages/42?type=event_list&title=News" yields list.html titled "News" for
                    // page 42.
                    String type = uri.getQueryParameter("type");

                    if (type != null && type.equals("event_list")) {
                        type = "list";
                    }

                    String title = uri.getQueryParameter("title");
                    
                    if (title == null) {
                        title = "";
                    }

                    // No type means the default page template; a type outside the five named ones
                    // leaves the intent null.
                    if (type == null) {
                        intent = new Intent(context, TemplateViewActivity.class)
                                .putExtra("meridian.TemplateName", "default_page.html")
                                .putExtra("meridian.TemplateKind", "page")
                                .putExtra("meridian.TemplateTitle", title)
                                .putExtra("meridian.TemplateKindId", identifier);                    

                    } else if (type.equals("list") || type.equals("flightstats") ||
                               type.equals("slideshow") || type.equals("poster") ||
                               type.equals("twitter")) {
                        intent = new Intent(context, TemplateViewActivity.class)
                                .putExtra("meridian.TemplateName", type + ".html")
                                .putExtra("meridian.TemplateKind", "page")
                                .putExtra("meridian.TemplateTitle", title)
                                .putExtra("meridian.TemplateKindId", identifier);         
                    }                    
				}
				
			} else {
				// An in-app URI with no path segments at all is handed to the system viewer.
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
		}
		else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}

		return intent;
	}
	
	/**
	 * Wraps a single destination in a fixed-size one-element list.
	 */
	public static Intent createDirectionsIntent(App app, Placemark to) {
	    List<Placemark> placemarks = Arrays.asList(to);
	    return createDirectionsIntent(app, placemarks);
	}
    
	/**
	 * Routes to placemarks of a type with no explicit list; a null type makes the main overload
	 * return null.
	 */
	public static Intent createDirectionsIntent(App app, String toType) {
	    return createDirectionsIntent(app, null, toType, null);
	}
	
    public static Intent createDirectionsIntent(App app, List<Placemark> toList) {
        return createDirectionsIntent(app, toList, null, null);
    }
    
    /**
     * Create an Intent that shows the Directions Activity for routing from a given Placemark to a group 
     * of Placemarks or Placemarks of a certain Type. If from is null, directions from the User's
     * location are assumed. If the user's location is unknown or older than 30 seconds, an Intent for
     * the FindLocationActivity is returned instead.
     *  
     * @param app the App whose context is used to get the current location
     * @param to a List of Placemarks
     * @param toType the Type of Placemarks that should be routed to
     * @param from if specified, directions to the Placemarks specified by the list and/or placemark type are returned
     * @return an Intent for showing the Activity containing the given Directions parameters, or an Intent for
     * the FindLocationActivity while the User's location is retrieved, or null if nothing to route to was given
     */
    public static Intent createDirectionsIntent(App app, List<Placemark> to, String toType, Placemark from) {
        if ((to == null && toType == null) || app == null || app.context == null) {
            return null;
        } else {
            if (from == null) {
                // Assume the user's location if this was not a specific start.
                MeridianLocation loc = LocationHelper.getCurrentLocation(app.context);
                // Only a fix at most 30000 in age is used. A stale or missing fix, or one that
                // cannot be turned into a placemark, returns a FindLocationActivity intent
                // carrying the same targets.
                if ((loc != null) && (loc.getLocationAge() <= 30000)) { 
                    from = Placemark.placemarkFrom(loc);
                    if (from == null) {
                        return FindLocationActivity.createIntent(app, to, toType);
                    }
                } else {
                    return FindLocationActivity.createIntent(app, to, toType);
                }
            }
            // The final intent is built from App.getCurrent() rather than from the app argument.
            return DirectionsActivity.createIntent(App.getCurrent(), from, to, toType);
        }
    }
    
    public static String getMeridianBroadcastLinkAction(Context c) {
        // The action is scoped by package name; a package a.b gives "a.b.OpenMeridianUri".
        return c.getPackageName() + ".OpenMeridianUri";
    }
    
    public static Uri getMeridianBroadcastLinkExtra(Intent i) {
        Uri result;
        try {
            // Any exception while reading or parsing the "meridian.UrlString" extra is printed and
            // turns into a null result.
            result = Uri.parse(i.getStringExtra("meridian.UrlString"));
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
    
    public static Intent createBroadcastIntentForMeridianLink(Context c, String url) {
        Uri.Builder b = Uri.parse(url).buildUpon();
        b.scheme(MeridianResources.getString(c, "url_scheme"));

        // The action and extra key match getMeridianBroadcastLinkAction and
        // getMeridianBroadcastLinkExtra, so a receiver can recover the link through those helpers.
        Intent result = new Intent().setAction(getMeridianBroadcastLinkAction(c))
                .putExtra("meridian.UrlString", b.build().toString());
        return result;
    }
}
