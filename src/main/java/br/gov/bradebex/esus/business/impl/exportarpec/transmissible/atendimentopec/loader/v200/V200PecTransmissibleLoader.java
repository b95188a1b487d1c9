/*
 * Registers the loader for PEC attendance transmissibles across transport versions 1.2.0 through
 * 2.0.0. It passes the record id to the injected converter and returns the transport the converter
 * builds.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v200;

import br.gov.bradebex.esus.cds.v2000.transport.dto.pec.V2000ESUSPECAtendimentoTransport;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

import javax.inject.Inject;

@TransportVersion(minimum=TransportVersionEnum.V1_2_0, maximum=TransportVersionEnum.V2_0_0)
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATENDIMENTO)
public class V200PecTransmissibleLoader implements TransmissibleLoader<V2000ESUSPECAtendimentoTransport> {
	
	/**
	 * Filled by the injection container; load would fail if it were used before injection.
	 */
	@Inject
	private V200EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift;

	@Override
	public V2000ESUSPECAtendimentoTransport load(Long id) throws Exception {
		return this.entity2Thrift.getTransport(id);
	}

}
