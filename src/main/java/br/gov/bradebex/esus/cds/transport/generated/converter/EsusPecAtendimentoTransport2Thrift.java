/*
 * Converts a whole attendance to its thrift struct in one call by delegating to
 * ThriftPropertyConverter. That converter walks the nested forms by property name, and a null
 * attendance yields null.
 */
package br.gov.bradebex.esus.cds.transport.generated.converter;

import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.EsusPecAtendimentoTransport;

public class EsusPecAtendimentoTransport2Thrift {

	public EsusPecAtendimentoThrift convert(EsusPecAtendimentoTransport transport) {
		return ThriftPropertyConverter.toThrift(transport, EsusPecAtendimentoThrift.class);
	}
}
