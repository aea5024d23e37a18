/*
 * Exposes REST endpoints under cuf/form for saving, reading, marking as default, deleting and
 * searching per-user form templates, and each handler creates a new FromTemplateService per
 * request. Templates travel as FormTemplateDto JSON. The private convert pair maps them to
 * FormTemplate rows, storing the whole DTO as a JSON string in the data field and restoring it on
 * read with the row's key columns laid over it. The user path variable passes through unescapeUser
 * before lookup or the ownership check. Exceptions thrown by the handlers end in the two exception
 * handlers at the bottom, which answer with a RestResult and status 400 or 500.
 */
package com.valdador.cuf.web.controller.form;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.database.formTemplate.FormTemplate;
import com.talrarex.CUF.database.formTemplate.FormTemplateException;
import com.talrarex.CUF.database.formTemplate.FromTemplateService;
import com.valdador.cuf.web.dto.form.FormTemplateDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "cuf/form", produces = MediaType.APPLICATION_JSON_VALUE)
public class FormTemplateController {

	/**
	 * Separator that template names must not contain; saveTemplate rejects any name holding it.
	 */
	private static final String CATEGORY_CONST = "::";
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@ResponseBody
	@RequestMapping(value = "/templates", method = RequestMethod.POST)
	public ResponseEntity<RestResult> saveTemplate(@RequestBody FormTemplateDto templateDto) throws Exception {
		// A name containing "::" makes Assert throw IllegalArgumentException, which handleError
		// turns into a 500 response with no message.
		Assert.isTrue(!templateDto.getName().contains(CATEGORY_CONST));

		FromTemplateService templateService = new FromTemplateService();
		// Owner and version are set on the DTO before conversion so that they become part of the
		// JSON stored in the data field; the row's user id is taken from the session inside
		// convert, whatever the client sent.
		templateDto.setOwner(SessionUtils.getLoggedUserName());
		templateDto.setVersion(2);
		FormTemplate template = convert(templateDto);
		// convert already copies the DTO version, so the row carries 2 as well.
		template.setVersion(2);
		templateService.save(template);

		// Answers 201 with an empty body.
		return new ResponseEntity<>(HttpStatus.CREATED);
	}

	@ResponseBody
	@RequestMapping(value = "/templates", method = RequestMethod.PUT)
	public ResponseEntity<Void> updateTemplate(@RequestBody FormTemplateDto template) throws Exception {
		// Ownership is checked against the owner field sent in the request body, not against a
		// stored row; a mismatch throws SecurityException, which handleError reports as 500.
		if (!SessionUtils.getLoggedUserName().equals(template.getOwner())) {
			throw new SecurityException("User [" + SessionUtils.getLoggedUserName() + "] is not template owner");
		}

		FromTemplateService templateService = new FromTemplateService();
		// Only the default flag is acted on: when it is false nothing is changed and the call
		// still answers 204.
		if (template.isDefaultTemplate()) {
			logger.debug("Setting user [{}] default template {}", template.getOwner(), template.getName());
			templateService.setDefault(template.getActivityType(), template.getProcessType(), template.getOwner(), template.getCategory(), template.getName());
		}

		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{templateName}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType,
			@PathVariable String templateName) throws Exception {
		// Delegates with a null category, which is passed unchanged to the service lookup.
		return getTemplate(user, processType, activityType, templateName, null);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{templateName}/{category}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType,
			@PathVariable String templateName, @PathVariable String category) throws Exception {
		// Colons in the user segment become slashes before lookup, so a path user of "a:b" is
		// looked up as "a/b".
		user = unescapeUser(user);
		FromTemplateService templateService = new FromTemplateService();
		FormTemplate template = templateService.get(activityType, processType, user, category, templateName);
		// A missing template gives 404 with no body.
		if (template == null) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<>(convert(template), HttpStatus.OK);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/default/{processType}/{user}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getDefaultTemplate(@PathVariable String user, @PathVariable String processType) throws Exception {
		return getDefaultTemplate(user, processType, null);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/default/{processType}/{user}/{category}", method = RequestMethod.GET)
	public ResponseEntity<FormTemplateDto> getDefaultTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String category)
			throws Exception {
		user = unescapeUser(user);
		FromTemplateService templateService = new FromTemplateService();
		// The default lookup is keyed by process type, user and category only, with no activity
		// type.
		FormTemplate template = templateService.getDefault(processType, user, category);
		if (template == null) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<>(convert(template), HttpStatus.OK);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{templateName}", method = RequestMethod.DELETE)
	public ResponseEntity<Void> deleteTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType,
			@PathVariable String templateName) throws Exception {
		return deleteTemplate(user, processType, activityType, templateName, null);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/{processType}/{activityType}/{user}/{category}/{templateName}", method = RequestMethod.DELETE)
	public ResponseEntity<Void> deleteTemplate(@PathVariable String user, @PathVariable String processType, @PathVariable String activityType,
			@PathVariable String templateName, @PathVariable String category) throws Exception {
		user = unescapeUser(user);
		// Only the logged-in user may delete, compared with the unescaped path user; a mismatch
		// surfaces as a 500 through handleError.
		if (!SessionUtils.getLoggedUserName().equals(user)) {
			throw new SecurityException("User [" + user + "] is not template owner");
		}
		// A key-only template is built for the delete; no data, default flag or version is set.
		FormTemplate template = new FormTemplate();
		template.setTemplateName(templateName);
		template.setUserId(user);
		template.setProcessDefId(processType);
		template.setActivityDefId(activityType);
		template.setCategory(category);

		FromTemplateService templateService = new FromTemplateService();
		templateService.delete(template);

		return new ResponseEntity<>(HttpStatus.NO_CONTENT);
	}

	@ResponseBody
	@RequestMapping(value = "/templates/query", method = RequestMethod.GET)
	public List<FormTemplateDto> queryTemplate(@RequestParam(required = false) String user, @RequestParam(required = false) String process,
			@RequestParam(required = false) String activity, @RequestParam(required = false) String category) throws Exception {
		FromTemplateService templateService = new FromTemplateService();

		// Parameters left out of the query arrive as null and are passed to findByAny as they are.
		List<FormTemplate> templates = templateService.findByAny(process, activity, user, category);
		List<FormTemplateDto> result = new ArrayList<FormTemplateDto>();
		for (FormTemplate template : templates) {
			// A row whose JSON cannot be converted is logged and left out, so one bad row does not
			// fail the whole list.
			try {
				result.add(convert(template));
			} catch (Exception e) {
				logger.warn("Form template ({}:{}:{}:{}:{}) could not be converted to DTO", template.getUserId(), template.getProcessDefId(), template.getActivityDefId(), template.getTemplateName(),
						template.getCategory(), e);
			}
		}
		return result;
	}

	/**
	 * Spring picks this more specific handler over handleError for FormTemplateException,
	 * answering 400 with the exception message.
	 */
	@ExceptionHandler(FormTemplateException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public @ResponseBody RestResult handleFormTemplateException(FormTemplateException exception) {
		logger.error("Form template exception occured:", exception);
		return new RestResult(false, exception.getMessage());
	}

	/**
	 * Catches every other exception, including the SecurityException and assertion failures above,
	 * and answers 500 with a RestResult carrying only the failure flag.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public @ResponseBody RestResult handleError(Exception exception) {
		logger.error("Unexpected error occured:", exception);
		return new RestResult(false);
	}

	private String unescapeUser(String user) {
		return user.replace(":", "/");
	}

	/**
	 * Builds a row from a DTO. The user id comes from the session, not from the DTO owner. The
	 * data field holds the full DTO serialized to JSON, so later reads can restore fields that
	 * have no column of their own.
	 */
	private FormTemplate convert(FormTemplateDto templateDto) throws JsonProcessingException {
		if (templateDto == null) {
			return null;
		}
		FormTemplate template = new FormTemplate();
		template.setTemplateName(templateDto.getName());
		template.setCategory(templateDto.getCategory());
		template.setProcessDefId(templateDto.getProcessType());
		template.setActivityDefId(templateDto.getActivityType());
		template.setDefault(templateDto.isDefaultTemplate());
		template.setUserId(SessionUtils.getLoggedUserName());
		ObjectMapper mapper = new ObjectMapper();
		template.setData(mapper.writeValueAsString(templateDto));
		logger.debug("Serialized template JSON: {}", template.getData());
		template.setVersion(templateDto.getVersion());
		return template;
	}

	/**
	 * Rebuilds a DTO from the row's JSON, ignoring JSON properties the DTO does not declare. It
	 * then overwrites name, category, process and activity type, owner, version and default flag
	 * with the row's columns, so the columns win over any differing values in the JSON.
	 */
	private FormTemplateDto convert(FormTemplate template) throws Exception {
		if (template == null) {
			return null;
		}
		logger.debug("Deserializing template JSON: {}", template.getData());
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		FormTemplateDto dto = mapper.readValue(template.getData(), FormTemplateDto.class);
		dto.setName(template.getTemplateName());
		dto.setCategory(template.getCategory());
		dto.setProcessType(template.getProcessDefId());
		dto.setActivityType(template.getActivityDefId());
		dto.setOwner(template.getUserId());
		dto.setVersion(template.getVersion());
		dto.setDefaultTemplate(template.getDefault());
		return dto;
	}
}
