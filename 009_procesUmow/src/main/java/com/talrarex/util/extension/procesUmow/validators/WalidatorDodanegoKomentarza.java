/*
 * A form validator that blocks submission with a global error unless at least one comment exists
 * for the current activity. validate passes the form's ids to checkIfCommentWasAdded, which does
 * the lookup.
 */
package com.talrarex.util.extension.procesUmow.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.List;

@CustomValidator
public class WalidatorDodanegoKomentarza implements CustomValdadorFormValidator{

    @Override
    public void validate(CustomActivityForm af,ValidationErrors ve, CustomParameter... parameters) {
    
        String sActivityId = af.getActivityId();
        String sProcessId = af.getProcessId();
          
        if(!checkIfCommentWasAdded(sActivityId, sProcessId)){
            ve.addGlobalError("Przy cofnieciu wymagane jest dodanie komentarza !");    
        }        
    }
    
    /**
     * Asks CommentService for the comments attached to the activity id and returns true when the
     * list is non-empty. The process id takes no part in the lookup.
     */
    public static boolean checkIfCommentWasAdded(String sActivityId, String sProcessId){        
    
        boolean bCommentAdded = false; 
        
        CommentService cs = ServiceFactory.getCommentService();
            List<Comment> commentsInCurrentActivity =  cs.getCommentsForActivity(sActivityId);           
                if(commentsInCurrentActivity.size() != 0)
                    bCommentAdded = true;     
        
        return bCommentAdded;
    }
}
