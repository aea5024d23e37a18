/* Stand-in for the workflow platform (see README): the platform's Outlook add-in service; the project names only its
 * Field type (a form field of an activity). */
package com.talrarex.services;

public class OutlookAddInImpl {

    /** A field of an activity's form: id, name and value. */
    public static class Field {

        private String id;
        private String name;
        private String value;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
