// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list: page number (from 1), page size, order and direction in; total count and
 * items out.
 */
public class Table<T> {
    private int page = 1;
    private int size = 50;
    private String order;
    private boolean asc = true;
    private long total;
    private List<T> items = new ArrayList<>();

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
