/*
 * Serves GET /procdocs/number. It builds a sequence generator from a number format and a sequence
 * name and returns the generated string as the response body.
 */
package com.valdador.precomponents.common.processdoc.servlet;

import com.valdador.precomponents.client.utils.IntersnackSequenceGenerator;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/procdocs")
public class SequencedDocNoController {
	
	@RequestMapping(value = "number", method = RequestMethod.GET)
	public @ResponseBody String getFormattedSequenceNumber(@RequestParam String numberFormat, @RequestParam String sequenceName) {
		// A new generator is built on every request. Both @RequestParam values are required by
		// default, so a missing one makes Spring fail the request before this line runs.
		IntersnackSequenceGenerator sequenceGenerator = new IntersnackSequenceGenerator(numberFormat, sequenceName);
		return sequenceGenerator.generate(true);
	}

}
