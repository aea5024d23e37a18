/*
 * Serves the change history of one workflow process as a GET on /processes/{processId}/history,
 * passing the path segment to HistoryService and returning its list as the response body.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.form.service.HistoryService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/processes")
public class ProcessController {

	@Autowired
	private HistoryService historyService;

	@RequestMapping(value = "{processId}/history", method = RequestMethod.GET)
	public @ResponseBody List<HistoryDto> get(@PathVariable String processId) {
		// The id is not checked here; whatever the service returns, including an empty list, goes
		// out unchanged.
		return historyService.getForProcess(processId);
	}

}
