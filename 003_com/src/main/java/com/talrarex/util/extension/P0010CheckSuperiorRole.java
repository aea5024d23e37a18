package com.talrarex.util.extension;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Aplikacja procedury ktora sprawdza czy osoba nadrzedna do podanej osoby ma role manager_fabryki
 */
public class P0010CheckSuperiorRole{
    /**
     * Procedure that outputs manager_fabryki when the superior of the given position holds that
     * role, otherwise an empty string.
     */
    public static Logger log = Logger.getLogger(P0010CheckSuperiorRole.class);

    /**
     * Wykonywana procedura 
     * 
     * 
     * @param i_osoba_odp - Nazwa osoby dla ktorej ma byc sprawdzone czy osoba przelozona ma role manager_fabryki
     * @param o_rola - Nazwa znalezionej roli osoby przelozonej lub pusty tekst
     * @throws ClassNotFoundException 
     */
    public static void execute(
    		AppParameter i_osoba_odp, 
    		AppParameter o_rola) throws ClassNotFoundException{
    	log.debug("P0010CheckSuperiorRole ivnoked - aktualnie używane!!!!");
        try{        	
        	//---------------- Wejscie
        	String sOsoba = (String)i_osoba_odp.the_value;
        	        	
        	//---------------- Wyjscie
        	String sSuperior = "";
        	// With several positions of this name, the last one having a superior wins.
        	Position superiorPosition = null;
        	String sUserRole = "";
        	
			PositionFinder positionFinder = FinderFactory.getPositionFinder();        	
			// Prefetches higherPosition so the loop below can read it.
			List<Position> positions=positionFinder.findByName(sOsoba, new String[]{"higherPosition"});
			for(Position position : positions){
				Position higherPosition = position.getHigherPosition();            	
				if(null != higherPosition){  
            		// Throws if the superior position has no user; the catch then sets o_rola
            		// to an empty string.
            		sSuperior = higherPosition.getUser().getUserName();
            		superiorPosition = higherPosition;
                	log.info("sSuperior:"+sSuperior);            		
				} else {
					log.warn("UWaga: Nie można pobrać informacji o przełożonym dla użytkownika:"+sOsoba);
				}
			}        
			
			//sprawdzam role przelozonego
			if(superiorPosition != null){
				RoleFinder roleFinder = FinderFactory.getRoleFinder();
			    List<Role> userRoles = roleFinder.findByUserName(sSuperior);
			    for (Role userRole : userRoles){
                    log.debug("Role:"+userRole);
                    // Case-insensitive match, but the role name is returned as stored, so its case
                    // may differ from manager_fabryki.
                    if(userRole.getRoleName().compareToIgnoreCase("manager_fabryki")  == 0){
                    	sUserRole = userRole.getRoleName();
                    	break;
                    }
 			    }
			} else {
				log.warn("UWaga: Nie można pobrać informacji o przełożonym dla użytkownika:"+sOsoba);
			}
			
					
			// Written here when no exception occurred; on any error the catch sets the output to an
			// empty string.
			o_rola.the_value = sUserRole;
					
        }catch(Exception ex){
            // Errors are logged and the workflow receives an empty role.
            log.error("P0010CheckSuperiorRole - Problems while executing procedure:" + ex.getMessage(), ex);
            o_rola.the_value = "";
        }
    }
}
