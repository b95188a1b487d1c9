/*
 * Loads one PEC attendance record by id as a transport object for transport version 7.1.2 by
 * passing the id to an injected entity-to-Thrift converter.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v712;

import br.gov.bradebex.esus.cds.v721.transport.dto.pec.V721EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

import javax.inject.Inject;

/**
 * Minimum and maximum are both V7_1_2, so this loader applies to that single transport version.
 */
@TransportVersion(minimum = TransportVersionEnum.V7_1_2, maximum = TransportVersionEnum.V7_1_2)
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATENDIMENTO)
public class V712PecTransmissibleLoader implements TransmissibleLoader<V721EsusPecAtendimentoTransport> {
    /**
     * Set by the injection container, which must happen before load is called.
     */
    @Inject
    private V712EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift;

    @Override
    public V721EsusPecAtendimentoTransport load(final Long id) throws Exception {
        // Any exception the converter throws propagates unchanged.
        return this.entity2Thrift.getTransport(id);
    }
}
