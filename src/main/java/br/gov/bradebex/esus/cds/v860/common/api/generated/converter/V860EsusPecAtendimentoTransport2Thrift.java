package br.gov.bradebex.esus.cds.v860.common.api.generated.converter;

import br.gov.bradebex.esus.cds.transport.generated.converter.EsusPecAtendimentoTransport2Thrift;

/**
 * Layouts 8.5.0 to 8.6.0 send the attendance in the same thrift struct as the current layout.
 */
public class V860EsusPecAtendimentoTransport2Thrift extends EsusPecAtendimentoTransport2Thrift {
}
