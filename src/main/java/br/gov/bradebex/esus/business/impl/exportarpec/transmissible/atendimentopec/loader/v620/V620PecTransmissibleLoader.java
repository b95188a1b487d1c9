/*
 * Registers as the PEC-attendance loader for transport versions 6.2.0 through 6.3.0. It hands each
 * professional-attendance id to the injected converter and returns the transport the converter
 * builds, passing on any exception it throws.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620;

import br.gov.bradebex.esus.cds.v630.dto.pec.V630EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

import javax.inject.Inject;

@TransportVersion(minimum = TransportVersionEnum.V6_2_0, maximum = TransportVersionEnum.V6_3_0)
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATENDIMENTO)
public class V620PecTransmissibleLoader implements TransmissibleLoader<V630EsusPecAtendimentoTransport> {
	
	@Inject
	private V620EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift;

	/**
	 * Loading only delegates, so all entity reads and field mapping happen in the converter.
	 */
	@Override
	public V630EsusPecAtendimentoTransport load(Long atendProfId) throws Exception {
		return entity2Thrift.getTransport(atendProfId);
	}

}
