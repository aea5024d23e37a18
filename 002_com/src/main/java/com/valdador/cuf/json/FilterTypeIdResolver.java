/*
 * Lets Jackson choose between two filter classes by a custom type id. When writing, the id is the
 * string form of a "group" boolean field read reflectively from the object. When reading, "false"
 * maps to SimpleHibernateFilter and any other id maps to GroupHibernateFilter. init must run first
 * to store the base type that both directions rely on.
 */
package com.valdador.cuf.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.valdador.cuf.search.hibernate.GroupHibernateFilter;
import com.valdador.cuf.search.hibernate.SimpleHibernateFilter;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterTypeIdResolver extends TypeIdResolverBase {

	private static final Logger log = LoggerFactory.getLogger(FilterTypeIdResolver.class);
	private JavaType baseType;

	@Override
	public JsonTypeInfo.Id getMechanism() {
		return JsonTypeInfo.Id.CUSTOM;
	}

	@Override
	public String idFromBaseType() {
		return idFromValueAndType(null, baseType.getRawClass());
	}

	@Override
	public String idFromValue(Object obj) {
		return idFromValueAndType(obj, obj.getClass());
	}

	@Override
	public String idFromValueAndType(Object obj, Class<?> clazz) {
		try {
			// getDeclaredField finds only fields declared on this exact class, not inherited ones;
			// a missing field or a null value ends in a logged RuntimeException.
			Field field = clazz.getDeclaredField("group");
			field.setAccessible(true);
			Boolean group = (Boolean) field.get(obj);
			if (!group)
				return "false";
			return "true";
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void init(JavaType baseType) {
		this.baseType = baseType;
	}

	@Override
	public JavaType typeFromId(DatabindContext context, String id) {
		Class<?> clazz = null;
		if (id.equalsIgnoreCase("false"))
			clazz = SimpleHibernateFilter.class;
		else
			clazz = GroupHibernateFilter.class;

		return TypeFactory.defaultInstance().constructSpecializedType(baseType, clazz);
	}

}
