/*
 * toThrift walks the thrift class's field metadata and reads a value from the DTO for each field.
 * toTransport walks the same metadata and writes into a new DTO. Both recurse through
 * toThriftValue and toTransportValue. Every type created on either side needs a no-argument
 * constructor for BeanUtils.instantiateClass.
 */
package br.gov.bradebex.esus.cds.transport.generated.converter;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.thrift.TBase;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TType;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.convert.TypeDescriptor;

/**
 * Copies a transport DTO into its thrift struct and back, by property name: each thrift field takes
 * the DTO property of the same name. Nested structs and lists are converted the same way; a Date
 * travels as an i64 of epoch milliseconds. Properties without a field of that name are left out.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class ThriftPropertyConverter {

	private ThriftPropertyConverter() {
	}

	// Only non-null converted values are set. A null property, or a field with no readable
	// property, leaves that thrift field unset instead of set to null.
	public static <T extends TBase> T toThrift(Object transport, Class<T> thriftClass) {
		if (transport == null) {
			return null;
		}
		T thrift = BeanUtils.instantiateClass(thriftClass);
		BeanWrapper dto = PropertyAccessorFactory.forBeanPropertyAccess(transport);
		for (Map.Entry<? extends TFieldIdEnum, FieldMetaData> field : fields(thriftClass).entrySet()) {
			String name = field.getKey().getFieldName();
			if (dto.isReadableProperty(name)) {
				Object value = toThriftValue(dto.getPropertyValue(name), field.getValue().valueMetaData);
				if (value != null) {
					thrift.setFieldValue(field.getKey(), value);
				}
			}
		}
		return thrift;
	}

	// Only fields that are set on the thrift side are copied. Unset fields keep the DTO's initial
	// values, such as an empty list.
	public static <D> D toTransport(TBase thrift, Class<D> transportClass) {
		if (thrift == null) {
			return null;
		}
		D transport = BeanUtils.instantiateClass(transportClass);
		BeanWrapper dto = PropertyAccessorFactory.forBeanPropertyAccess(transport);
		for (TFieldIdEnum field : fields(thrift.getClass()).keySet()) {
			String name = field.getFieldName();
			if (dto.isWritableProperty(name) && thrift.isSet(field)) {
				dto.setPropertyValue(name, toTransportValue(thrift.getFieldValue(field), dto.getPropertyTypeDescriptor(name)));
			}
		}
		return transport;
	}

	private static Map<? extends TFieldIdEnum, FieldMetaData> fields(Class<? extends TBase> thriftClass) {
		return FieldMetaData.getStructMetaDataMap(thriftClass);
	}

	private static Object toThriftValue(Object value, FieldValueMetaData meta) {
		if (value == null) {
			return null;
		}
		if (meta instanceof StructMetaData) {
			return toThrift(value, ((StructMetaData) meta).structClass);
		}
		if (meta instanceof ListMetaData) {
			// Each element is converted with the list's element metadata, so a list of DTOs
			// becomes a list of thrift structs.
			return ((List<?>) value).stream().map(v -> toThriftValue(v, ((ListMetaData) meta).elemMetaData)).collect(Collectors.toList());
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Number) {
			// Each number is cast to the field's thrift width, and narrowing drops the high bits:
			// a Long of 3000000000 sent to an I32 field becomes -1294967296. Other field types
			// receive the number unchanged.
			switch (meta.type) {
			case TType.I16: return ((Number) value).shortValue();
			case TType.I32: return ((Number) value).intValue();
			case TType.I64: return ((Number) value).longValue();
			case TType.DOUBLE: return ((Number) value).doubleValue();
			default: return value;
			}
		}
		return value;
	}

	private static Object toTransportValue(Object value, TypeDescriptor type) {
		if (value instanceof TBase) {
			return toTransport((TBase) value, type.getType());
		}
		if (value instanceof List) {
			return ((List<?>) value).stream().map(v -> toTransportValue(v, type.getElementTypeDescriptor())).collect(Collectors.toList());
		}
		// The check looks at the target property's type rather than the value, because the thrift
		// side holds the date as a Long. A value of 1000 becomes a Date one second after the
		// epoch.
		if (Date.class.isAssignableFrom(type.getType())) {
			return new Date((Long) value);
		}
		return value;
	}
}
