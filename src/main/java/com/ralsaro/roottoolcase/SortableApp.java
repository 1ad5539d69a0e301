/*
 * Holds an app's label and original index, and builds comparators that apply a chain of sort
 * orders, such as label ascending and then original position.
 */
package com.ralsaro.roottoolcase;

import java.util.Comparator;

public class SortableApp {
    String label;
    String value;
    int index;

    public enum SortOrder {
        KEY_ASCENDING,
        KEY_DESCENDING,
        ORIGINAL
    }

    public static Comparator<SortableApp> comparatorFor(SortOrder... order) {
        return new SortComparator(order);
    }

    /**
     * Tries each order in turn and returns the first nonzero result. Labels compare upper-cased,
     * so "apple" at index 3 and "Apple" at index 1 tie, and ORIGINAL then gives 2, placing index 1
     * first. Passing no orders, or a tie on every order, gives 0.
     */
    private static class SortComparator implements Comparator {
        private SortOrder[] orders;

        private SortComparator(SortOrder[] orders) {
            this.orders = orders;
        }

        public int compareItems(SortableApp o1, SortableApp o2) {
            for (SortOrder order : orders) {
                switch (order) {
                    case KEY_ASCENDING:
                        int result = o1.label.toUpperCase().compareTo(o2.label.toUpperCase());
                        if (result != 0) return result;
                        break;
                    case KEY_DESCENDING:
                        result = o2.label.toUpperCase().compareTo(o1.label.toUpperCase());
                        if (result != 0) return result;
                        break;
                    case ORIGINAL:
                        int diff = o1.index - o2.index;
                        if (diff != 0) return diff;
                        break;
                }
            }
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Both arguments are cast, so comparing anything other than SortableApp throws
            // ClassCastException.
            return compareItems((SortableApp) o1, (SortableApp) o2);
        }
    }
}
