/*
 * Serves an import task's state over Restlet, finding the task by the taskId route attribute
 * through ImportExcecutor. A read builds an XML entry with the task's flags, counters, timings,
 * recent log lines and target form id, adding the mapping result while the task is paused. A write
 * carries the action attribute and either cancels the task or sets update options from the posted
 * form and resumes it. A missing task answers 404 in both cases.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.ext.exchange.importe.DataImporter;
import com.ixsatec.platform.ext.exchange.importe.ImportExcecutor;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * 查询导入的进度
 *
 */
public class ProgressResource extends Resource {
    private String taskId;
    private String action;

    public ProgressResource(Context context, Request request, Response response) {
        super(context, request, response);
        this.getVariants().add(new Variant(MediaType.TEXT_XML));
        // Marks the resource modifiable so that storeRepresentation accepts writes.
        this.setModifiable(true);
        this.taskId = (String) request.getAttributes().get("taskId");
        this.action = (String) request.getAttributes().get("action");
    }


    @Override
    public Representation represent(Variant variant) throws ResourceException {
        try {
            Representation result = null;

            DataImporter di = ImportExcecutor.getTask(taskId);

            if (di == null) {
                this.getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                return null;
            }

            StringBuffer xml = new StringBuffer();



            xml.append("<entry>");
            xml.append("<id></id>");
            xml.append("<updated></updated>");
            xml.append("<created></created>");
            xml.append("<content type=\"xml\">");

            xml.append("<progress>");

            xml.append("<multiple>");
            xml.append(di.getProgress().isMultiple());
            xml.append("</multiple>");

            xml.append("<pause>");
            xml.append(di.getProgress().getPause());
            xml.append("</pause>");


            // Mapping details are only sent while pause equals 1, so the client can pick options
            // before continuing.
            if (di.getProgress().getPause() == 1) {
                xml.append(di.getMappingResult().toXml());
            }

            xml.append("<status>");
            xml.append(di.getProgress().getStatus());
            xml.append("</status>");

            xml.append("<finished>");
            xml.append(di.getProgress().isFinished());
            xml.append("</finished>");

            xml.append("<corrupted>");
            xml.append(di.getProgress().isCorrupted());
            xml.append("</corrupted>");

            xml.append("<totalLines>");
            xml.append(di.getProgress().getTotalRecords());
            xml.append("</totalLines>");


            xml.append("<successCounter>");
            xml.append(di.getProgress().getSuccessCounter());
            xml.append("</successCounter>");

            xml.append("<failCounter>");
            xml.append(di.getProgress().getFailCounter());
            xml.append("</failCounter>");

            xml.append("<consumedTime>");
            xml.append(di.getProgress().getConsumedTime());
            xml.append("</consumedTime>");

            xml.append("<leftTime>");
            xml.append(di.getProgress().getEstimateLeftTime());
            xml.append("</leftTime>");
            xml.append("</progress>");

            xml.append("<log>");
            // Reading the log tail drains it, so each poll shows only lines since the last poll,
            // and a second client polling the same task would miss them. The & is replaced first
            // so the entities made for < and > are not escaped again.
            xml.append(di.getLogger().getLastLogInfo().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            xml.append("</log>");

            xml.append("<formId>");
            xml.append(di.getTargetForm().getId());
            xml.append("</formId>");


            xml.append("</content>");
            xml.append("</entry>");


            result = new StringRepresentation(xml.toString(), MediaType.TEXT_XML);

            result.setCharacterSet(CharacterSet.UTF_8);

            return result;

        } catch (Exception ex) {
            // Any failure while building the XML yields no body and only prints the trace.
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {
        DataImporter di = ImportExcecutor.getTask(taskId);
        if (di == null) {
            this.getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return;
        }
        // Actions other than cancel, continue and continueforce do nothing.
        if ("cancel".equals(action)) {
            di.cancel();
        } else if ("continue".equals(action)) {
            boolean insertNotExist = false;
            int updateType = 0;

            try {
                // A missing value parses as false, and a failure to read the form leaves the
                // default of false.
                insertNotExist = Boolean.parseBoolean(getRequest().getEntityAsForm().getFirstValue("insertNotExist"));
            } catch (Exception ex) {
            }


            try {
                // A missing or non-numeric updateType throws, and the caught exception leaves it
                // at 0.
                updateType = Integer.parseInt(getRequest().getEntityAsForm().getFirstValue("updateType"));
            } catch (Exception ex) {
            }

            String updateField = getRequest().getEntityAsForm().getFirstValue("updateField");
            di.setUpdateField(updateField);
            di.setInsertNotExist(insertNotExist);
            di.setUpdateType(updateType);

            // The options are set before goOn so the resumed import sees them; updateField may be
            // null when the form omits it.
            di.goOn();


        } else if ("continueforce".equals(action)) {
            // Same as continue except that force is turned on before the options are applied and
            // the task resumes.
            di.setForce(true);

            boolean insertNotExist = false;
            int updateType = 0;

            try {
                insertNotExist = Boolean.parseBoolean(getRequest().getEntityAsForm().getFirstValue("insertNotExist"));
            } catch (Exception ex) {
            }


            try {
                updateType = Integer.parseInt(getRequest().getEntityAsForm().getFirstValue("updateType"));
            } catch (Exception ex) {
            }

            String updateField = getRequest().getEntityAsForm().getFirstValue("updateField");

            di.setUpdateField(updateField);
            di.setInsertNotExist(insertNotExist);
            di.setUpdateType(updateType);


            di.goOn();
        }
    }
}
