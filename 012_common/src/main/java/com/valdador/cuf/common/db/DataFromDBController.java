/*
 * Exposes three POST endpoints under actions/datafromdb that pass JSON request bodies to
 * DBSynchronizingService and return its results. The finder returns one page of rows together with
 * a total count. The check endpoint runs an existence query and then, if needed, an equality
 * query, and reports one of three outcomes. The execute endpoint runs a query and answers OK.
 * Apart from the injected service the controller holds no state, so the calls can come in any
 * order.
 */
package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.db.schemas.CheckQueryDefinition;
import com.valdador.cuf.common.db.schemas.DataFromDBDefinition;
import com.valdador.cuf.common.db.schemas.QueryDefinition;
import com.valdador.cuf.common.utils.DataConverter;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("actions")
public class DataFromDBController {

    @Autowired
    private DBSynchronizingService dbeService;

    private static Logger log = Logger.getLogger(DataFromDBController.class);

    /**
     * Builds the page with two service calls that share the same database, query key and converted
     * parameters: one gets the rows for start and limit, the other counts matches, so the total
     * can be larger than the returned list.
     */
    @RequestMapping(value = "/datafromdb/finder", method = RequestMethod.POST)
    public @ResponseBody
    CountedResult<Map<String, Object>> find(@RequestBody DataFromDBDefinition dto) {
        String dbName = dto.getDbName();
        log.debug("Nazwa bazy:" + dbName);
        int start = dto.getStart();
        log.debug("start: " + start);
        int limit = dto.getLimit();
        log.debug("limit: " + limit);
        String queryKey = dto.getQueryKey();
        log.debug("queryKey: " + queryKey);

        // Values are converted only when both the value array and the type array are present and
        // non-empty. If either is null or empty, the query runs with an empty array, so a request
        // with values but no types drops its values.
        Object[] queryParameters = (dto.getQueryParameters() == null || dto.getQueryParametersTypes() == null
                || dto.getQueryParameters().length == 0 || dto.getQueryParametersTypes().length == 0) ? new Object[0] : DataConverter.convertStrings(dto.getQueryParameters(), dto.getQueryParametersTypes());

        List<Map<String, Object>> list = dbeService.getRecordsReturnedByQueryAsList(dbName, queryKey, queryParameters, start, limit);
        Long total = dbeService.getCount(dbName, queryKey, queryParameters);
        CountedResult<Map<String, Object>> data = new CountedResult<Map<String, Object>>(total.longValue(), list);
        return data;
    }

    /**
     * The equal query runs only when the exist query returned rows. The result is not_exist when
     * exist is empty, different_exist when exist has rows but equal is empty, and exist when both
     * return rows. Parameters reach the service as supplied, with no type conversion.
     */
    @ResponseBody
    @RequestMapping(value = "/datafromdb/check", method = RequestMethod.POST)
    public String check(@RequestBody CheckQueryDefinition cqd) {
        ListMultimap<String, Object> existResults = dbeService.getRecordsReturnedByQuery(cqd.getDbName(), cqd.getExistQueryId(), cqd.getExistQueryParams());
        if (existResults.isEmpty()) {
            return "not_exist";
        } else {
            ListMultimap<String, Object> equalResults = dbeService.getRecordsReturnedByQuery(cqd.getDbName(), cqd.getEqualQueryId(), cqd.getEqualQueryParams());
            if (equalResults.isEmpty()) {
                return "different_exist";
            } else {
                return "exist";
            }
        }
    }

    @ResponseBody
    @RequestMapping(value = "/datafromdb/execute", method = RequestMethod.POST)
    public String executeQuery(@RequestBody QueryDefinition cqd) {
        // OK is returned only after the service call returns normally; an exception from
        // executeQuery is not caught here and leaves the method.
        dbeService.executeQuery(cqd.getDbName(), cqd.getQueryId(), cqd.getQueryParams());

        return "OK";
    }
}
