/* Stand-in for the workflow platform (see README): a row of the full-text search results page. */
package com.talrarex.util.FullTextSearch;

public class Results {

    private float score;
    private String class_name;
    private String extract;
    private String extract_original;
    private String tool_tip_link;
    private String action_link;
    private String hidden_document_link;

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getClass_name() {
        return class_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public String getExtract() {
        return extract;
    }

    public void setExtract(String extract) {
        this.extract = extract;
    }

    public String getExtract_original() {
        return extract_original;
    }

    public void setExtract_original(String extract_original) {
        this.extract_original = extract_original;
    }

    public String getTool_tip_link() {
        return tool_tip_link;
    }

    public void setTool_tip_link(String tool_tip_link) {
        this.tool_tip_link = tool_tip_link;
    }

    public String getAction_link() {
        return action_link;
    }

    public void setAction_link(String action_link) {
        this.action_link = action_link;
    }

    public String getHidden_document_link() {
        return hidden_document_link;
    }

    public void setHidden_document_link(String hidden_document_link) {
        this.hidden_document_link = hidden_document_link;
    }

}
