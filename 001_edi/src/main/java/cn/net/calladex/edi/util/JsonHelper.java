/*
 * Converts objects to and from JSON with one shared Jackson ObjectMapper, which is configured once
 * in a static block and exposed through getMapper. Null or empty input short-circuits, and any
 * Jackson failure is rethrown as DrmException.
 */
package cn.net.calladex.edi.util;

import cn.net.calladex.edi.exception.DrmException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonHelper {

    /**
     * This one mapper is shared by every call and by every caller of getMapper, so any setting
     * changed through getMapper applies everywhere.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    static {
        // NON_EMPTY also leaves out empty strings, collections, maps and arrays, not only nulls.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY); //忽略字段为空的项
    }

    /**
     * 对象 to json
     * @param object
     * @return
     * @throws cn.net.calladex.edi.exception.DrmException
     */
    public static String toJson(Object object) throws DrmException {
        // null is turned into an empty string, not into the JSON literal null.
        if (object == null)
            return "";
        String json = null;
        try {
            json = mapper.writeValueAsString(object);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DrmException(e);
        }
        return json;
    }

    /**
     * json转换为对象
     * @param jsonString
     * @param clazz
     * @param <T>
     * @return
     * @throws cn.net.calladex.edi.exception.DrmException
     */
    public static <T> T fromJson(String jsonString, Class<T> clazz) throws DrmException {
        // Null or empty text gives null, the same result that parsing the JSON literal null would
        // give.
        if (jsonString == null || "".equals(jsonString))
            return null;
        try {
            return mapper.readValue(jsonString, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DrmException(e);
        }
    }
    /**
     * json转换为对象
     * @param jsonString
     * @param javaType
     * @param <T>
     * @return
     * @throws cn.net.calladex.edi.exception.DrmException
     */
    public static <T> T fromJsonJavaType(String jsonString, JavaType javaType) throws DrmException {
        if (jsonString == null || "".equals(jsonString))
            return null;
        try {
            // Takes a JavaType for generic targets such as List<Foo>, which a Class cannot
            // describe. Unlike fromJson, it does not print the stack trace before wrapping the
            // error.
            return mapper.readValue(jsonString, javaType);
        } catch (Exception e) {
            throw new DrmException(e);
        }
    }

    /**
     * 获取ObjectMapper
     * @return
     */
    public static ObjectMapper getMapper() {
        return mapper;
    }
}
