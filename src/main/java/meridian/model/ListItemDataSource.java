/*
 * Title, description and image URL that one list row needs.
 */
package meridian.model;

public interface ListItemDataSource {
  String getTitle();
  String getDescription();
  String getImageURL();
}
