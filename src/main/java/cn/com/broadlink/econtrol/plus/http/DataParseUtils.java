package cn.com.broadlink.econtrol.plus.http;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the fields of request and header objects, which go out under their field names.
 */
public class DataParseUtils {

    /**
     * The instance fields of cls and of its superclasses up to (not including) stopClass,
     * the class's own fields first. Static and synthetic fields are left out.
     */
    public static List<Field> getFields(Class<?> cls, Class<?> stopClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = cls; c != null && c != stopClass; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
