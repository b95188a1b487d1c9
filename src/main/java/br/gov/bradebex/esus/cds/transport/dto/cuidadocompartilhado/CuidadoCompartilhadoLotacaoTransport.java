/*
 * Every field is a String, so codes keep their leading zeros. This type carries both cpf and cns,
 * whereas LotacaoHeaderTransport carries only profissionalCNS.
 */
package br.gov.bradebex.esus.cds.transport.dto.cuidadocompartilhado;

import br.ufsc.bridge.metafy.Metafy;

import lombok.Getter;
import lombok.Setter;

/**
 * A lotação of a shared care: the requester, the performer or the evolution's author.
 */
@Getter
@Setter
@Metafy
public class CuidadoCompartilhadoLotacaoTransport {

	private String cpf;
	private String cns;
	private String cboCodigo_2002;
	private String cnes;
	private String ine;
	private String codigoIbgeMunicipio;
}
