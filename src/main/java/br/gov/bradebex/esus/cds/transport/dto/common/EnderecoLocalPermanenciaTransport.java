/*
 * Every code here, including codigoIbgeMunicipio, numeroDneUf and cep, is a String, so leading
 * zeros survive. stSemNumero is a nullable Boolean, so an answer that was never set is null rather
 * than false.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import lombok.Getter;
import lombok.Setter;

/**
 * Address of the place where the citizen stays, with the home phones.
 */
@Getter
@Setter
public class EnderecoLocalPermanenciaTransport {

	private String tipoLogradouroNumeroDne;
	private String nomeLogradouro;
	private String numero;
	private Boolean stSemNumero;
	private String complemento;
	private String bairro;
	private String pontoReferencia;
	private String codigoIbgeMunicipio;
	private String numeroDneUf;
	private String cep;
	private String telefoneResidencia;
	private String telefoneContato;
}
