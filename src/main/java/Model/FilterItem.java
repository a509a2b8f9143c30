/*
 * Pairs a filter name with an on/off state and an optional data object; data stays null with the
 * two-argument constructor.
 */
package Model;

public class FilterItem
{
    public String filterName;
    public boolean filterState;
    public Object data;

    public FilterItem(String filterName, boolean filterState) {
        this.filterName = filterName;
        this.filterState = filterState;
    }

    public FilterItem(String filterName, boolean filterState, Object data) {
        this.filterName = filterName;
        this.filterState = filterState;
        this.data = data;
    }
}
