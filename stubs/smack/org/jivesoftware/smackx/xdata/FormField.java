// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// one field of a data form (jabber:x:data): variable, type, values.
package org.jivesoftware.smackx.xdata;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class FormField {
    private final String variable;
    private String type;
    private final List<String> values = new ArrayList<String>();

    public FormField(String variable) {
        this.variable = variable;
    }

    public String getVariable() {
        return variable;
    }

    /** e.g. "text-single", "boolean", "list-multi", "jid-multi", "hidden"; may be null. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public synchronized List<String> getValues() {
        return new ArrayList<String>(values);
    }

    public synchronized void addValue(String value) {
        values.add(value);
    }

    public synchronized void resetValues() {
        values.clear();
    }

    public synchronized String toXML() {
        StringBuilder buf = new StringBuilder("<field");
        if (variable != null) {
            buf.append(" var='").append(StringUtils.escapeForXML(variable)).append('\'');
        }
        if (type != null) {
            buf.append(" type='").append(StringUtils.escapeForXML(type)).append('\'');
        }
        buf.append('>');
        for (String value : values) {
            buf.append("<value>").append(StringUtils.escapeForXML(value)).append("</value>");
        }
        return buf.append("</field>").toString();
    }
}
