/*
 * Loads the V721EsusPecAtendimentoTransport for a record id by handing the id to an injected
 * converter.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v720;

import br.gov.bradebex.esus.cds.v721.transport.dto.pec.V721EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

import javax.inject.Inject;

/**
 * The declared range runs from V7_2_0 to V7_2_1, yet the loader always returns the V721 transport
 * type.
 */
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATENDIMENTO)
@TransportVersion(minimum = TransportVersionEnum.V7_2_0, maximum = TransportVersionEnum.V7_2_1)
public class V720PecTransmissibleLoader implements TransmissibleLoader<V721EsusPecAtendimentoTransport> {

    /**
     * Set by field injection, so load works only after the container has filled this field.
     */
    @Inject
    private V720EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift;

    @Override
    public V721EsusPecAtendimentoTransport load(Long id) throws Exception {
        // The id goes to the converter unchanged, and any exception it throws propagates to the
        // caller.
        return entity2Thrift.getTransport(id);
    }

}
