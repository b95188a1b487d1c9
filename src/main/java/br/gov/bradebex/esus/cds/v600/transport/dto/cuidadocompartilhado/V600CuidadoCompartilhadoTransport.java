package br.gov.bradebex.esus.cds.v600.transport.dto.cuidadocompartilhado;

import br.gov.bradebex.esus.cds.transport.dto.cuidadocompartilhado.CuidadoCompartilhadoTransport;
import br.ufsc.bridge.metafy.Metafy;

/**
 * One evolution of a shared care in the layout 5.1.4 to 6.0.0, which has the properties of the
 * current one.
 */
@Metafy
public class V600CuidadoCompartilhadoTransport extends CuidadoCompartilhadoTransport {
}
