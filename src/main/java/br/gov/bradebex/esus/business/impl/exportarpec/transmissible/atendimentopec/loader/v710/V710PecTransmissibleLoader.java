/*
 * Loads one record by id for transport versions 7.1.0 through 7.1.1 under the PEC_ATENDIMENTO
 * loader kind, by passing the id to the injected component's getTransport and returning its result
 * unchanged.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v710;

import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

import javax.inject.Inject;

@TransportVersion(minimum = TransportVersionEnum.V7_1_0, maximum = TransportVersionEnum.V7_1_1)
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATENDIMENTO)
public class V710PecTransmissibleLoader implements TransmissibleLoader {

	@Inject
	private V710EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift;

	@Override
	public Object load(final Long id) throws Exception {
		// Exceptions from getTransport propagate to the caller, since load declares Exception.
		return entity2Thrift.getTransport(id);
	}

}
