/* Stand-in for the workflow platform (see README): an invalid engine query. */
package org.enhydra.shark.api.client.wfbase;



public class InvalidQuery extends BaseException {

    private static final long serialVersionUID = 1L;

    public InvalidQuery(String message) {
        super(message);
    }
}
