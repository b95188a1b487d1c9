package br.gov.bradebex.esus.cds.v860.transport.dto.pec;

import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.EsusPecAtendimentoTransport;

/**
 * The professional attendance as layouts 8.5.0 to 8.6.0 carry it: the same forms as the current one.
 */
public class V860EsusPecAtendimentoTransport extends EsusPecAtendimentoTransport {
}
