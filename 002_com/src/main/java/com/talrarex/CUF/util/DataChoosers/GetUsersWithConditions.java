/*
 * Deprecated data chooser that passes both calls, with their arguments unchanged, to the static
 * methods of UserList and adds only trace logging.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@Deprecated(since = "4.2", forRemoval = true)
public class GetUsersWithConditions implements DataChooser{
    
    public static Logger log = Logger.getLogger(GetUsersWithConditions.class);

    @Override
    public List<Map<String,String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String,String> mCriteria, Map<String,String> mCustomKeys) {
        log.trace("****************** GetUsersWithConditions Data Chooser ************************");
        // Whatever UserList returns, including null, goes back to the caller unchanged; no paging
        // or filtering happens here.
        return UserList.getDataChooserResult(nStartItem, nLimit, sOrderProperty, sOrder, mCriteria, mCustomKeys);
    }

    @Override
    public int getDataChooserResultSize(Map<String,String> mCriteria, Map<String,String> mCustomKeys) {
        log.trace("****************** GetUsersWithConditions Get Size ************************");
        return UserList.getDataChooserResultSize(mCriteria, mCustomKeys);
    }
    
}
