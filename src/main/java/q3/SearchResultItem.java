package q3;

/**
 * A row of the search results: its text.
 */
public class SearchResultItem {
    public String text;
}
