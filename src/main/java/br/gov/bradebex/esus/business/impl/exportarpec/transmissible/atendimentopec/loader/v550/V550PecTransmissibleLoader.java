/*
 * Loads an attendance record for export: given its id, it hands lookup and conversion to an
 * injected converter and returns that converter's result unchanged.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550;

import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

import javax.inject.Inject;

/**
 * These annotations tag the loader with its transport version range and the record kind it serves.
 */
@TransportVersion(minimum = TransportVersionEnum.V5_5_0, maximum = TransportVersionEnum.V6_0_0)
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATENDIMENTO)
public class V550PecTransmissibleLoader implements TransmissibleLoader {

    @Inject
    private V550EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift;

    @Override
    public Object load(Long id) throws Exception {
        // Any exception from the converter passes straight to the caller.
        return this.entity2Thrift.getTransport(id);
    }

}
