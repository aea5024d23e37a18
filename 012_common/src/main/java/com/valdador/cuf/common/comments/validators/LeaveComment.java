package com.valdador.cuf.common.comments.validators;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.annotation.ValidatorsScript;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registers this class as a form validator. When the check fails, the script named below runs on
 * the client; validate itself adds no error message.
 */
@Validator
@ValidatorsScript("scripts/validators/leave-comment-callback.js")
public class LeaveComment {

	@Autowired
	CommentService commentService;
	
	@Define
	public void definition(ValidatorDefinitionBuilder builder) {

		builder
		.id("leave-comment-validator")
		.name("validator.leave-comment.name")
		.description("validator.leave-comment.desc")
		.icon(SilkIconPack.APPLICATION_FORM)
		.category(Categories.COMMENTS);
	}
	
	/**
	 * 
	 * @param userInfo user look-ups
	 * @param info informacje na temat procesu, taska i ActivityId
	 * @param result zwraca do CUFa jakie są błedy
	 * @param trans translations
	 */
	public void validate(UserInfo userInfo, ValidationContext info,
			ValidationErrors result, Translator trans) {

		// Only comments on the current activity count. Comments the user left on other tasks of
		// the process do not satisfy the check.
		List<Comment> comments = commentService.getCommentsForActivity(info.getActivityId());
		
		String currentUser = userInfo.getUserName();
		
		// An empty comment list always triggers the callback.
		if(!checkUserComment(currentUser, comments))
			result.invokeCallback();
	}
	
	/**
	 * 
	 * @param userName sprawdzany user
	 * @param comments lista komentarzy dla danego zadania
	 * @return czy user komentarz zostawil
	 */
	private boolean checkUserComment(String userName, List<Comment> comments) {
		for(Comment comment : comments) {
			// Exact, case-sensitive match of the comment's user id against the login name.
			if(comment.getUserId().equals(userName))
				return true;
		}
		return false;
		
	}
}
