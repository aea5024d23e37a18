/* Stand-in for the workflow platform (see README): the full-text search form (chosen classes as pairs of class id and "on"). */
package com.talrarex.struts.form;

public class FullTextSearchForm extends org.apache.struts.action.ActionForm {

    private static final long serialVersionUID = 1L;

    private String[] wybrane_klasy;
    private String dokladnie;
    private String fraza;

    public String[] getWybrane_klasy() {
        return wybrane_klasy;
    }

    public void setWybrane_klasy(String[] wybrane_klasy) {
        this.wybrane_klasy = wybrane_klasy;
    }

    public String getDokladnie() {
        return dokladnie;
    }

    public void setDokladnie(String dokladnie) {
        this.dokladnie = dokladnie;
    }

    public String getFraza() {
        return fraza;
    }

    public void setFraza(String fraza) {
        this.fraza = fraza;
    }


}
