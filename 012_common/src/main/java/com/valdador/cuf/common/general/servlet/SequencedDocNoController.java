/*
 * Serves GET /sequence/number and returns, as the plain response body, whatever string a
 * SequenceGenerator produces from the given number format, sequence name and the sequence service
 * supplied by ServiceFactory.
 */
package com.valdador.cuf.common.general.servlet;

import com.valdador.cuf.common.utils.SequenceGenerator;
import com.valdador.pwfl.util.ServiceFactory;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/sequence")
public class SequencedDocNoController {
    
    @RequestMapping(value = "number", method = RequestMethod.GET)
    @ResponseBody
    public String getFormattedSequenceNumber(@RequestParam String numberFormat, @RequestParam String sequenceName) {
        // A new generator is built for every request. Both request parameters are required by
        // Spring's default, so a request lacking either is rejected before this method runs.
        SequenceGenerator sequenceGenerator = new SequenceGenerator(numberFormat, sequenceName, ServiceFactory.getSequenceService());
        return sequenceGenerator.generate();
    }
    
}
