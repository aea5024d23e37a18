/*
 * A form validator that requires a value under "adresat_zapytania" in the process context.
 * validate adds a global error when checkIfPersonForConsultationIsSelected returns false. That
 * check reads the context through ProcessService, so it sees what the context holds at validation
 * time.
 */
package com.talrarex.util.extension.procesUmow.validators;

import com.talrarex.util.extension.procesUmow.tools.PUTools;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

@CustomValidator
public class WalidatorOsobyWybranejDoKonsultacji implements CustomValdadorFormValidator{

    @Override
    public void validate(CustomActivityForm af,ValidationErrors ve, CustomParameter... parameters) {
        
        String sActivityId = af.getActivityId();
        String sProcessId = af.getProcessId();

        if(!checkIfPersonForConsultationIsSelected(sActivityId, sProcessId)){
            ve.addGlobalError("Przy konsultacji niezbedne jest wybranie osoby w liscie 'Adresat Zapytania' ");
        }
    }
    
    /**
     * Only the process id is used here: the context is fetched for it and its "adresat_zapytania"
     * entry is tested.
     */
    public static boolean checkIfPersonForConsultationIsSelected(String sActivityId, String sProcessId){
        
        boolean bPersonForConsultationSelected = false;
        
        ProcessService ps = ServiceFactory.getProcessService();
        Map<String, Object> ctx = ps.getProcessContext(sProcessId);
        
        // A missing key becomes the four-character text "null" before PUTools.puIsNullOrEmpty
        // judges it, so the outcome for that case depends on that helper.
        String sPersonForConsultation = String.valueOf(ctx.get("adresat_zapytania"));
        
        if(!PUTools.puIsNullOrEmpty(sPersonForConsultation))
            bPersonForConsultationSelected = true;
        
        return bPersonForConsultationSelected;
    }
}
