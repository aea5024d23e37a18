/*
 * Calls the project service over SOAP 1.1 without generated bindings. The constructor reads the
 * service address once. createProject builds the envelope by hand, and each MSPTaskDto writes
 * itself and its subtasks into it recursively. The envelope is POSTed, a 200 reply is required,
 * and the CreateProjectResult text is decoded from base64 into an in-memory DataHandler. Callers
 * fill the DTOs through setters in order: tasks into an ArrayOfMSPTaskDto, that into
 * MSPProjectDto, and that into CreateProject.
 */
package com.talrarex.CUF.util.extension.msproject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis2.AxisFault;
import org.enhydra.shark.Shark;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Client of the MSP web service (SOAP 1.1, operation CreateProject): sends the task tree and gets
 * back the project file (base64). Its address is the Shark setting MSProjectServiceUrl.
 */
public class MSPServiceStub
{
    /**
     * Used when the Shark properties have no MSProjectServiceUrl entry.
     */
    public static final String DEFAULT_ADDRESS = "http://localhost/MSPService/MSPService.svc";
    /**
     * Serves both as the default namespace of the CreateProject element and as the prefix of the
     * SOAPAction header.
     */
    private static final String NS = "http://tempuri.org/";

    /**
     * Read once when the stub is built, so a later change to the setting does not reach existing
     * stubs.
     */
    private final String address;

    public MSPServiceStub() throws AxisFault
    {
        address = Shark.getInstance().getProperties().getProperty("MSProjectServiceUrl", DEFAULT_ADDRESS);
    }

    /**
     * The request's project and its task list must be set; they and each task's dates are read
     * before the try block, so a missing one ends in a NullPointerException rather than a
     * RemoteException.
     */
    public CreateProjectResponse createProject(CreateProject request) throws RemoteException
    {
        StringBuilder body = new StringBuilder();
        // The project and Tasks elements carry no prefix, so they inherit the namespace declared
        // on CreateProject.
        body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
            .append("<soap:Body><CreateProject xmlns=\"").append(NS).append("\"><project><Tasks>");
        for (MSPTaskDto task : request.project.tasks.items)
        {
            task.write(body);
        }
        body.append("</Tasks></project></CreateProject></soap:Body></soap:Envelope>");
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 carries the action as a quoted string, so the value is wrapped in double
            // quotes.
            connection.setRequestProperty("SOAPAction", "\"" + NS + "IMSPService/CreateProject\"");
            try (OutputStream out = connection.getOutputStream())
            {
                // Encoded as UTF-8 to match both the XML declaration and the Content-Type charset.
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any code other than 200, including other 2xx codes, is turned into a
            // RemoteException.
            if (connection.getResponseCode() != 200)
            {
                throw new RemoteException("MSP service answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                in.transferTo(reply);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            // getElementsByTagNameNS below only works on a namespace-aware parse.
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(reply.toByteArray()));
            // The wildcard namespace finds the element whatever prefix the service uses; only the
            // first match is taken.
            NodeList result = document.getElementsByTagNameNS("*", "CreateProjectResult");
            if (result.getLength() == 0)
            {
                throw new RemoteException("No CreateProjectResult in the MSP service's reply");
            }
            // The MIME decoder skips line breaks inside the base64 text, and trim drops the
            // whitespace around it.
            byte[] file = Base64.getMimeDecoder().decode(result.item(0).getTextContent().trim());
            CreateProjectResponse response = new CreateProjectResponse();
            response.result = new DataHandler(new ByteArrayDataSource(file, "application/vnd.ms-project"));
            return response;
        }
        catch (RemoteException e)
        {
            // Rethrown as is, so the status and missing-result errors are not wrapped again by the
            // catch below.
            throw e;
        }
        catch (Exception e)
        {
            // Wraps any other failure, such as I/O, XML parsing or bad base64, and keeps the
            // address for diagnosis.
            throw new RemoteException("Calling the MSP service at " + address + " failed", e);
        }
    }

    private static String escape(String text)
    {
        // A null value becomes an empty element. Only &, < and > are escaped, which is enough for
        // element text because quotes matter only inside attributes.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static class ArrayOfMSPTaskDto
    {
        /**
         * Tasks are written in the order they were added.
         */
        private final List<MSPTaskDto> items = new ArrayList<MSPTaskDto>();

        public void addMSPTaskDto(MSPTaskDto task)
        {
            items.add(task);
        }
    }

    public static class MSPTaskDto
    {
        private String name;
        private Double percentageComplete;
        private String resourceName;
        private Calendar startDate;
        private Calendar endDate;
        private ArrayOfMSPTaskDto children;

        public void setName(String name) { this.name = name; }
        public void setPercentageComplete(Double percentageComplete) { this.percentageComplete = percentageComplete; }
        public void setResourceName(String resourceName) { this.resourceName = resourceName; }
        public void setStartDate(Calendar startDate) { this.startDate = startDate; }
        public void setEndDate(Calendar endDate) { this.endDate = endDate; }
        public void setChildren(ArrayOfMSPTaskDto children) { this.children = children; }

        private void write(StringBuilder xml)
        {
            // The pattern has no zone, so dates come out in the JVM's default time zone with no
            // offset. A new formatter per call avoids sharing a SimpleDateFormat between threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            xml.append("<MSPTaskDto><Name>").append(escape(name)).append("</Name>");
            if (percentageComplete != null)
            {
                // Left out entirely when null. Otherwise the Double's own text is written, e.g.
                // 0.5 gives 0.5.
                xml.append("<PercentageComplete>").append(percentageComplete).append("</PercentageComplete>");
            }
            xml.append("<ResourceName>").append(escape(resourceName)).append("</ResourceName>");
            xml.append("<StartDate>").append(format.format(startDate.getTime())).append("</StartDate>");
            xml.append("<EndDate>").append(format.format(endDate.getTime())).append("</EndDate>");
            // Written only when a child list was set; an empty list gives an empty Children
            // element.
            if (children != null)
            {
                xml.append("<Children>");
                for (MSPTaskDto child : children.items)
                {
                    child.write(xml);
                }
                xml.append("</Children>");
            }
            xml.append("</MSPTaskDto>");
        }
    }

    public static class MSPProjectDto
    {
        private ArrayOfMSPTaskDto tasks;

        public void setTasks(ArrayOfMSPTaskDto tasks)
        {
            this.tasks = tasks;
        }
    }

    public static class CreateProject
    {
        private MSPProjectDto project;

        public void setProject(MSPProjectDto project)
        {
            this.project = project;
        }
    }

    public static class CreateProjectResponse
    {
        /**
         * Set only by createProject, from the decoded reply.
         */
        private DataHandler result;

        public DataHandler getCreateProjectResult()
        {
            return result;
        }
    }
}
