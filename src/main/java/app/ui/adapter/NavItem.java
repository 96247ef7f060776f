/*
 * A plain holder pairing a drawer entry's title with its icon resource id, read directly by
 * NavDrawerAdapter.
 */
package app.ui.adapter;

//######################################################################################################################
//# NavItem
public class NavItem {
    public String title;
    public int iconRes;

    public NavItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
