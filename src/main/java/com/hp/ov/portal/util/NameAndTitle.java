package com.hp.ov.portal.util;

import java.util.Comparator;

public interface NameAndTitle {
    /**
     * @return internal/unique (i.e. not I18N) name 
     */
    public String getName();
    /**
     * @return user viewable (i.e. I18N) title
     */
    public String getTitle();
    
    /**
     * Comparator for sorting NameAndTitle objects by name.
     */
    static public class NameComparator implements Comparator {
        /**
         * Compare the names of o1 and o2
         * @param o1 the object to be compared
         * @param o2 the object to be compared with o1
         */
        public int compare(Object o1, Object o2) {
            NameAndTitle first = (NameAndTitle)o1;
            NameAndTitle second = (NameAndTitle)o2;
            // String.compareTo orders by UTF-16 code unit, so it is case-sensitive: "Zeta" sorts
            // before "alpha".
            return first.getName().compareTo(second.getName());
        }
        
        /**
         * Always false, so no two comparators ever report the same ordering; Comparator allows
         * this.
         */
        public boolean equals(Object obj) {
            return false;
        }
    }
    
    /** 
     * Comparator for sorting NameAndTitle objects by title.
     */
    static public class TitleComparator implements Comparator {
        /** 
         * Compare the titles of o1 and o2 
         * @param o1 the object to be compared
         * @param o2 the object to be compared with o1
         */
        public int compare(Object o1, Object o2) {
            NameAndTitle first = (NameAndTitle)o1;
            NameAndTitle second = (NameAndTitle)o2;
            
            // Titles are localized, yet ordering follows code units rather than locale collation.
            return first.getTitle().compareTo(second.getTitle());
        }
        
        public boolean equals(Object obj) {
            return false;
        }
    }
}
