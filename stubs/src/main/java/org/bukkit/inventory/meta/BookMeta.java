/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public class BookMeta extends ItemMeta
{
    private String title;
    private List<String> pages = new ArrayList<>();

    public boolean hasTitle() { return title != null; }
    public String getTitle() { return title; }
    /**
     * Always true here; Bukkit returns false for a title over 32 characters.
     */
    public boolean setTitle(String title) { this.title = title; return true; }
    public List<String> getPages() { return new ArrayList<>(pages); }
    public void setPages(List<String> pages) { this.pages = new ArrayList<>(pages); }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public String toString() { return super.toString() + ", title=" + title + ", pages=" + pages; }
}
