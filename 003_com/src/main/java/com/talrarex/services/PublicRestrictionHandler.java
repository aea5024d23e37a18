/*
 * Screens each XFire web-service call before it reaches the service. First it checks the caller's
 * IP against the service's "allowedIP" property. For the listed archive operations it then reads
 * login, password and, for the WithDomain variants, the domain from the first body parameters. It
 * validates these through PublicServicesImpl and checks the "System.Archive.DocClasses" right with
 * Authorization.CheckRight. Each failed check throws XFireException with a numeric error code from
 * PublicServicesImpl as its message. Operations that are not listed pass after the IP check alone.
 */
package com.talrarex.services;

import com.talrarex.util.Authorization;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.XFireException;
import org.codehaus.xfire.handler.AbstractHandler;
import org.codehaus.xfire.transport.http.XFireServletController;

public class PublicRestrictionHandler extends AbstractHandler{
    
   
    public static Logger log = Logger.getLogger(PublicRestrictionHandler.class);
    
    public void invoke(MessageContext ctx) throws Exception
    {
        // When true, the IP check always passes and login validation is forced to succeed.
        boolean DEBUG = false;
        
        String remoteIp = XFireServletController.getRequest().getRemoteAddr();
        log.debug("Proba wywolania metody: "+ctx.getExchange().getOperation().getName()+" z adresu "+remoteIp);
                
        //sprawdzenie czy przejscie pozwolone dla danego adresu IP
        String allowedIP = (String) ctx.getService().getProperty("allowedIP");
        
        // The property is a semicolon-separated list such as "a;b". Entries are not trimmed, so
        // spaces around an entry stop it from matching.
        String[] allowedIPTab = allowedIP.split(";");
        boolean ipOk = DEBUG;
        for (int i=0;i<allowedIPTab.length;i++)
        {
            if (remoteIp.equalsIgnoreCase(allowedIPTab[i]))
            {
                ipOk = true;
                break;
            }
        }
        
        if (!ipOk)
        {
            log.debug("Przerwanie wykonywania metody: "+ctx.getExchange().getOperation().getName()+" z adresu "+remoteIp+". Adres IP niewłaściwy.");
            throw new XFireException(String.valueOf(PublicServicesImpl.CONST_INT_WS_IP_ERROR));
        }
        else
          log.debug("IP OK");
        
        //IP przeszedł, dajemy dalej
        String sMethodName = ctx.getExchange().getOperation().getName();
        // The body holds the call's arguments in the order of the IPublicServices signature: login
        // at index 0, password at 1, domain at 2.
        ArrayList aParameters = (ArrayList)ctx.getExchange().getInMessage().getBody();
        
        //wspólne parametry dla każdej metody to user i hasło
        PublicServicesImpl pubServ = new PublicServicesImpl();
        String sLogin="", sPass="" ,sDomain="";
        int iAuthorizeStat=0;
        boolean bCheck=false;
        // Operation names are compared ignoring case. These variants have no domain argument, so
        // sDomain stays empty.
        if( sMethodName.equalsIgnoreCase("SaveIndeciesInArchive") || sMethodName.equalsIgnoreCase("SaveDocumentInArchive")
            || sMethodName.equalsIgnoreCase("GetArchiveDocClass")
            || sMethodName.equalsIgnoreCase("GetArchiveDocClassIndecies")
            || sMethodName.equalsIgnoreCase("GetArchiveDocClassIndexType")
            || sMethodName.equalsIgnoreCase("GetArchiveDocClassIndexValues")
            || sMethodName.equalsIgnoreCase("GetFileStream")
            || sMethodName.equalsIgnoreCase("DeleteFile")
            || sMethodName.equalsIgnoreCase("GetFileInfo") ||
            sMethodName.equalsIgnoreCase("UpdateIndeciesInArchive"))
        {
            sLogin = (String)aParameters.get(0);
            sPass = (String)aParameters.get(1);
            bCheck = true;
        }
        
        if(sMethodName.equalsIgnoreCase("SaveIndeciesInArchiveWithDomain") || sMethodName.equalsIgnoreCase("SaveDocumentInArchiveWithDomain")
           || sMethodName.equalsIgnoreCase("GetArchiveDocClassWithDomain")
           || sMethodName.equalsIgnoreCase("GetArchiveDocClassIndeciesWithDomain")
           || sMethodName.equalsIgnoreCase("GetFileStreamWithDomain") 
           || sMethodName.equalsIgnoreCase("GetArchiveDocClassIndexTypeWithDomain")
           || sMethodName.equalsIgnoreCase("GetArchiveDocClassIndexValuesWithDomain")
           || sMethodName.equalsIgnoreCase("DeleteFileWithDomain")
           || sMethodName.equalsIgnoreCase("GetFileInfoWithDomain") ||
           sMethodName.equalsIgnoreCase("UpdateIndeciesInArchiveWithDomain"))
        {
            sLogin = (String)aParameters.get(0);
            sPass = (String)aParameters.get(1);
            sDomain = (String)aParameters.get(2);
            bCheck = true;
        }
        
        if(bCheck)
        {
            // The non-domain variants are validated through the same method, with an empty domain.
            boolean bLoginValidate = pubServ.ValidateLoginWithDomain(sLogin, sPass, sDomain);
            if(DEBUG) bLoginValidate=true;

            if(!bLoginValidate)
            {
                log.debug("Przerwanie wykonywania metody: "+ctx.getExchange().getOperation().getName()+" z adresu "+remoteIp+". Niepoprawny Login, login:"+sLogin+", domena:"+sDomain);
                throw new XFireException(String.valueOf(PublicServicesImpl.CONST_INT_WS_LOGIN_ERROR));
            }
            else
                log.debug("LOGIN OK");
            
            
            // A null, empty or "Plus Workflow" domain becomes the internal "plusworkflow". Any
            // other domain prefixes the login, so domain "corp" with login "user1" is checked as
            // "corp/user1".
            if(sDomain == null || (sDomain.compareToIgnoreCase("Plus Workflow")==0) || (sDomain.compareToIgnoreCase("")==0) )
                sDomain = "plusworkflow";
            
            if( sDomain.compareTo("plusworkflow") !=0 )
                sLogin = sDomain+"/"+sLogin;
        
            iAuthorizeStat = Authorization.CheckRight("System.Archive.DocClasses", sLogin, false);
            // Only -1 is treated as denial; any other status lets the call through.
            if( iAuthorizeStat==-1)
            {
                log.debug("Przerwanie wykonywania metody: "+ctx.getExchange().getOperation().getName()+" z adresu "+remoteIp+". Brak uprawnień do funkcji, AuthorizeStat"+iAuthorizeStat);
                throw new XFireException(String.valueOf(PublicServicesImpl.CONST_INT_WS_AUTHORIZATION_ERROR));
            }
            else
              log.debug("AUTHORIZE OK");
        }

    }
}
