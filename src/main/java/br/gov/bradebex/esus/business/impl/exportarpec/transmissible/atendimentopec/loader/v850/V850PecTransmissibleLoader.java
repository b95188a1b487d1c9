/*
 * Loads a PEC attendance for export by delegating to the injected entity-to-transport converter.
 * Its annotations declare the loader kind it serves and the transport version range it covers,
 * from V8_5_0 to V8_6_0.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v850;

import br.gov.bradebex.esus.cds.v860.transport.dto.pec.V860EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

@TransportVersion(minimum = TransportVersionEnum.V8_5_0, maximum = TransportVersionEnum.V8_6_0)
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATENDIMENTO)
public class V850PecTransmissibleLoader implements TransmissibleLoader<V860EsusPecAtendimentoTransport> {

    private final V850EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift;

    @Override
    public V860EsusPecAtendimentoTransport load(Long id) throws Exception {

        // The id is passed straight through, and any exception from the converter propagates to
        // the caller, since load declares Exception.
        return entity2Thrift.getTransport(id);
    }

    public V850PecTransmissibleLoader(final V850EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift){
        this.entity2Thrift = entity2Thrift;
    }
}
