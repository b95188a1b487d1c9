/*
 * Registers a loader for PEC attendance transports that applies from transport version 8.7.0
 * onward and passes each load straight to the entity-to-transport converter.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v870;

import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

@TransportVersion(minimum = TransportVersionEnum.V8_7_0)
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATENDIMENTO)
public class V870PecTransmissibleLoader implements TransmissibleLoader<EsusPecAtendimentoTransport> {

    /**
     * The converter, supplied through the constructor, does all the work of building the
     * transport.
     */
    private final V870EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift;

    @Override
    public EsusPecAtendimentoTransport load(Long id) throws Exception {
        return entity2Thrift.getTransport(id);
    }

    public V870PecTransmissibleLoader(final V870EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift) {
        this.entity2Thrift = entity2Thrift;
    }

}
