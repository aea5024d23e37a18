/* Stand-in for the workflow platform (see README): the name and class of a data chooser. */
package com.talrarex.util.form.datachooser;

public class Definition {

    private String classpath;
    private String descr;
    private String name;

    public String getClasspath() {
        return classpath;
    }

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
