/*
 * Supplies the PEC attendance transmissible for transport versions 6.1.0 through 6.1.1. It does no
 * conversion of its own and hands each requested id to an injected entity-to-Thrift converter.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v611;

import br.gov.bradebex.esus.cds.v611.transport.dto.pec.V611EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;

import javax.inject.Inject;

@TransportVersion(minimum = TransportVersionEnum.V6_1_0, maximum = TransportVersionEnum.V6_1_1)
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATENDIMENTO)
public class V611PecTransmissibleLoader implements TransmissibleLoader<V611EsusPecAtendimentoTransport> {
  @Inject
  private V611EsusPecAtendimentoEntity2ThriftConvertibleImpl entity2Thrift;
  
  /**
   * Any exception the converter throws for the id propagates to the caller unchanged.
   */
  @Override
  public V611EsusPecAtendimentoTransport load(Long id) throws Exception {
    return entity2Thrift.getTransport(id);
  }
}
