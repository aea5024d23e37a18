/*
 * Serves GET /procdocs/number and returns, as the raw response body, a formatted sequence number
 * from a generator built out of the required numberFormat and sequenceName request parameters.
 */
package com.valdador.cuf.common.processdoc.servlet;

import com.valdador.client.utils.IntersnackSequenceGenerator;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/procdocs")
public class SequencedDocNoController {

    @RequestMapping(value = "number", method = RequestMethod.GET)
    public
    @ResponseBody
    String getFormattedSequenceNumber(@RequestParam String numberFormat, @RequestParam String sequenceName) {
        // A new generator is built for every request, so the controller keeps no state between
        // calls.
        IntersnackSequenceGenerator sequenceGenerator = new IntersnackSequenceGenerator(numberFormat, sequenceName);
        return sequenceGenerator.generate(true);
    }
}
