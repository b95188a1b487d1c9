/*
 * Decodes a payload in Thrift's binary protocol into the struct class of its data type. It then
 * converts the struct to the matching transport object and checks the bean-validation constraints,
 * unless the request says the record was already validated. Decoding and conversion failures
 * surface as Thrift2DtoConversionException, and constraint violations as
 * TransportValidationException.
 */
package br.gov.bradebex.esus.util.transport;

import br.gov.bradebex.esus.cds.transport.generated.converter.ThriftPropertyConverter;
import br.gov.bradebex.esus.transport.exception.Thrift2DtoConversionException;
import br.gov.bradebex.esus.transport.model.res.enums.TipoDadoTranspEnum;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * Turns a received payload back into the current transport of its data type.
 */
@Component
public class TransportProcessorImpl {

	private final Validator validator;

	public TransportProcessorImpl(Validator validator) {
		this.validator = validator;
	}

	/**
	 * Reads the payload into the thrift struct of the record's data type, converts it to the
	 * transport and, unless the record was validated on receipt, validates it.
	 */
	public Object processTransportMigrated(TransportProcessorRequestDto request) throws TransportValidationException, Thrift2DtoConversionException {
		Object transport;
		try {
			// The data type id picks both the Thrift struct class to fill and the transport class
			// to produce.
			TipoDadoTranspEnum tipo = TipoDadoTranspEnum.getById(request.getTipoDadoTransp());
			// A fresh, empty struct is created on each call, and the deserializer fills it in
			// place.
			TBase<?, ?> thrift = BeanUtils.instantiateClass(tipo.getThriftClass());
			new TDeserializer(new TBinaryProtocol.Factory()).deserialize(thrift, request.getDadoSerializado());
			transport = ThriftPropertyConverter.toTransport(thrift, tipo.getTransportClass());
		} catch (Exception e) {
			// Any failure in the block is reported with the type id and version, including an
			// unknown type or a malformed payload. The version is used only in this message.
			throw new Thrift2DtoConversionException("Tipo " + request.getTipoDadoTransp() + " versão " + request.getVersion() + ": " + e.getMessage(), e);
		}
		// A null validado counts as not validated, so validation runs.
		if (!Boolean.TRUE.equals(request.getValidado())) {
			Set<ConstraintViolation<Object>> violations = validator.validate(transport);
			if (!violations.isEmpty()) {
				// The message lists every violation, and no cause is attached.
				throw new TransportValidationException(violations.toString(), null);
			}
		}
		return transport;
	}
}
