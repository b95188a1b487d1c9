/*
 * Supplies PEC attendance transports for transport versions V4_2_3 through V4_4_4. Each load calls
 * the converter's getTransport, so it also updates the RNDS registry.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v423;

import br.gov.bradebex.esus.cds.v440.transport.dto.pec.V440EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

import javax.inject.Inject;

@TransportVersion(minimum = TransportVersionEnum.V4_2_3, maximum = TransportVersionEnum.V4_4_4)
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATENDIMENTO)
public class V423PecTransmissibleLoader implements TransmissibleLoader<V440EsusPecAtendimentoTransport> {

	@Inject
	private V423EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift;

	/**
	 * The id is a professional attendance id. The result is the transport object, not Thrift
	 * bytes.
	 */
	@Override
	public V440EsusPecAtendimentoTransport load(Long id) throws Exception {
		return entity2Thrift.getTransport(id);
	}
}
