/*
 * Serializable holder for one int that JAXB writes as an XML attribute named value through the
 * annotated getter; a new instance holds 0.
 */
package cn.net.calladex.edi.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

public class ValueInt implements Serializable {
    private static final long serialVersionUID = 2369508291660477085L;
    private int value;
    
    public ValueInt() {
    }

    public ValueInt(int value) {
        this.value = value;
    }

    @XmlAttribute
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
