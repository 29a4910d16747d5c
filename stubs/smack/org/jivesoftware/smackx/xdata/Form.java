// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// a data form (jabber:x:data) as received ("form", "result") or to send ("submit", "cancel").
package org.jivesoftware.smackx.xdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.util.XmlNode;

public class Form {
    public static final String NAMESPACE = "jabber:x:data";

    private final String type;
    private final List<FormField> fields = new ArrayList<FormField>();
    /** For an answer form: the form it answers (setDefaultAnswer takes that form's values). */
    private Form answered;

    /** type: "form", "submit", "cancel" or "result". */
    public Form(String type) {
        this.type = type;
    }

    /** Stub-internal: the form of a received &lt;x xmlns='jabber:x:data'/&gt; element. */
    public static Form fromXML(XmlNode x) {
        Form form = new Form(x.attr("type"));
        for (XmlNode f : x.children("field")) {
            FormField field = new FormField(f.attr("var"));
            field.setType(f.attr("type"));
            for (XmlNode v : f.children("value")) {
                field.addValue(v.text());
            }
            form.addField(field);
        }
        return form;
    }

    public List<FormField> getFields() {
        return Collections.unmodifiableList(new ArrayList<FormField>(fields));
    }

    public FormField getField(String variable) {
        for (FormField field : fields) {
            if (variable.equals(field.getVariable())) {
                return field;
            }
        }
        return null;
    }

    public void addField(FormField field) {
        fields.add(field);
    }

    /** A "submit" form with this form's fields (variable and type); hidden fields keep their values. */
    public Form createAnswerForm() {
        Form answer = new Form("submit");
        answer.answered = this;
        for (FormField field : fields) {
            if (field.getVariable() == null) {
                continue;
            }
            FormField copy = new FormField(field.getVariable());
            copy.setType(field.getType());
            if ("hidden".equals(field.getType())) {
                for (String value : field.getValues()) {
                    copy.addValue(value);
                }
            }
            answer.addField(copy);
        }
        return answer;
    }

    /** Answers the field with the values the original form gave it. */
    public void setDefaultAnswer(String variable) {
        FormField original = answered == null ? null : answered.getField(variable);
        if (original == null) {
            throw new IllegalArgumentException("Couldn't find a field for the specified variable.");
        }
        setAnswer(variable, original.getValues());
    }

    public void setAnswer(String variable, String value) {
        setAnswer(variable, Collections.singletonList(value));
    }

    /** Booleans are sent as "1" / "0". */
    public void setAnswer(String variable, boolean value) {
        setAnswer(variable, value ? "1" : "0");
    }

    public void setAnswer(String variable, List<String> values) {
        FormField field = getField(variable);
        if (field == null) {
            throw new IllegalArgumentException("Field not found for the specified variable name.");
        }
        field.resetValues();
        for (String value : values) {
            field.addValue(value);
        }
    }

    /** The &lt;x xmlns='jabber:x:data'/&gt; element to send. */
    public String toXML() {
        StringBuilder buf = new StringBuilder("<x xmlns='").append(NAMESPACE).append("' type='")
                .append(type).append("'>");
        for (FormField field : fields) {
            buf.append(field.toXML());
        }
        return buf.append("</x>").toString();
    }
}
