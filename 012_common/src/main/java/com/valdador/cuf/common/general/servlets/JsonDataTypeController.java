/*
 * Serves GET /json/datatypes by building a DTO from every JsonDataType constant, keeping those
 * whose name or display name contains the query ignoring case, and returning one page of the
 * matches with their full count.
 */
package com.valdador.cuf.common.general.servlets;

import com.valdador.cuf.common.general.enums.JsonDataType;
import com.valdador.cuf.common.general.schemas.JsonDataTypeDto;
import com.valdador.pwfl.search.CountedResult;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping(value = "/json")
@Controller
public class JsonDataTypeController {

    @RequestMapping(value = "datatypes", method = RequestMethod.GET)
    public @ResponseBody CountedResult<JsonDataTypeDto> getJsonDataTypes(@RequestParam String query, @RequestParam String start,
            @RequestParam String limit) {
        CountedResult<JsonDataTypeDto> countedResult = new CountedResult<>();
        JsonDataType[] jsonDataTypes = JsonDataType.values();
        List<JsonDataTypeDto> resultList = Arrays.stream(jsonDataTypes).map(e -> e.build()).filter(e -> nameOrDisplayNameMatch(query, e))
                .collect(Collectors.toList());
        int total = resultList.size();
        // Long.valueOf throws NumberFormatException on non-numeric text, so start and limit must
        // be integer strings.
        int startValue = Long.valueOf(start).intValue();
        int limitValue = Long.valueOf(limit).intValue();
        // Slicing only happens when matches exceed limit; with 10 matches, start 4 and limit 3 it
        // returns items 4 to 6, while 3 matches and limit 5 return all three whatever start is.
        if (total > limitValue) {
            countedResult.setData(resultList.subList(startValue,
                    Math.min(startValue + limitValue, resultList.size())));
        } else {
            countedResult.setData(resultList);
        }
        // Total counts every match before slicing, so clients can work out the number of pages.
        countedResult.setTotal(total);
        return countedResult;
    }

    private boolean nameOrDisplayNameMatch(String query, JsonDataTypeDto jsonDateTypeDto) {
        // A blank query matches every type.
        return StringUtils.isBlank(query) || jsonDateTypeDto.getName().toLowerCase().contains(query.toLowerCase()) || jsonDateTypeDto.getDisplayName().toLowerCase().contains(query.toLowerCase());
    }
}
