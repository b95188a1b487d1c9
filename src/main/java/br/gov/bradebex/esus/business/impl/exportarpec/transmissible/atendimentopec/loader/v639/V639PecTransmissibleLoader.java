/*
 * Serves as the PEC_ATENDIMENTO loader for transport version V6_3_9, turning a record id into a
 * V639EsusPecAtendimentoTransport by handing it to an injected converter.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v639;

import br.gov.bradebex.esus.cds.v639.dto.pec.V639EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

import javax.inject.Inject;

/**
 * Minimum and maximum are both V6_3_9, so this loader covers that single version.
 */
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATENDIMENTO)
@TransportVersion(minimum = TransportVersionEnum.V6_3_9, maximum = TransportVersionEnum.V6_3_9)
public class V639PecTransmissibleLoader implements TransmissibleLoader<V639EsusPecAtendimentoTransport> {

    @Inject
    private V639EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift;

    @Override
    public V639EsusPecAtendimentoTransport load(final Long id) throws Exception {
        // Converter exceptions are not caught here and pass straight to the caller of load.
        return entity2Thrift.getTransport(id);
    }

}
