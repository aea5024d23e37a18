/*
 * A DataChooser with a public no-argument constructor, so it can be loaded by class name. Its size
 * query always throws NullPointerException, and its result query returns null.
 */
package com.talrarex.api.dc;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.List;
import java.util.Map;

public class Test implements DataChooser {

  
  public Test() {

	  
  }
  
  @Override
  public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
	 throw new NullPointerException("asdasd");
  }

  @Override
  public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
	  
	  return null;
  }

}
