package com.talrarex.services;

import org.apache.log4j.Logger;
import org.codehaus.xfire.XFire;
import org.codehaus.xfire.aegis.AegisBindingProvider;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.codehaus.xfire.service.invoker.BeanInvoker;
import org.codehaus.xfire.transport.http.XFireServlet;
import org.enhydra.shark.Shark;

import javax.servlet.ServletException;

/**
 * Serves the archive web service PublicServices (IPublicServices, implemented by
 * PublicServicesImpl, each call checked first by PublicRestrictionHandler) at
 * /services/PublicServices. The callers' addresses the handler lets in, ';'-separated, are the
 * Shark.conf setting PublicServices.allowedIP (the service property allowedIP).
 */
public class PublicServicesServlet extends XFireServlet
{
	private static final long serialVersionUID = 1L;

	public static final String SERVICE_NAME = "PublicServices";

	public static Logger log = Logger.getLogger( PublicServicesServlet.class );

	@Override
	public XFire createXFire() throws ServletException
	{
		XFire xfire = super.createXFire();
		synchronized( PublicServicesServlet.class )
		{
			if( xfire.getServiceRegistry().getService( SERVICE_NAME ) == null )
			{
				ObjectServiceFactory factory = new ObjectServiceFactory( xfire.getTransportManager(), new AegisBindingProvider() );
				Service service = factory.create( IPublicServices.class, SERVICE_NAME, "http://services.talrarex.com", null );
				service.setInvoker( new BeanInvoker( new PublicServicesImpl() ) );
				service.addInHandler( new PublicRestrictionHandler() );
				service.setProperty( "allowedIP", Shark.getInstance().getProperties().getProperty( "PublicServices.allowedIP", "" ) );
				xfire.getServiceRegistry().register( service );
				log.info( "Usługa " + SERVICE_NAME + " dostępna dla adresów: " + service.getProperty( "allowedIP" ) );
			}
		}
		return xfire;
	}
}
