/*
 * Serializable holder for one Long, which may be null, that JAXB writes as an XML attribute named
 * value through the annotated getter; the no-argument constructor leaves it null.
 */
package cn.net.calladex.edi.util;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

public class ValueLong implements Serializable {
    private static final long serialVersionUID = 2369508291660477085L;
    private Long value;
    
    public ValueLong() {
    }

    public ValueLong(Long value) {
        this.value = value;
    }

    @XmlAttribute
    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }
}
