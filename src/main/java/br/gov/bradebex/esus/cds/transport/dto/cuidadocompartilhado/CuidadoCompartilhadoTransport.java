/*
 * Flattens a care and one of its evolutions into one object. The care's identity, creation date,
 * ciap and cid10, citizen, origin form and requester and performer lotações sit beside the
 * evolution's uuid, dates, conduct, sequence and author. All three lotações use
 * CuidadoCompartilhadoLotacaoTransport. V600CuidadoCompartilhadoTransport extends this type
 * without adding fields.
 */
package br.gov.bradebex.esus.cds.transport.dto.cuidadocompartilhado;

import br.ufsc.bridge.metafy.Metafy;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One evolution of a shared care, as the central server receives it (layout 5.1.4 and up).
 */
@Getter
@Setter
@Metafy
public class CuidadoCompartilhadoTransport {

	private String uuidCuidadoCompartilhado;
	private Integer tpCdsOrigem;
	private Date dataCriacaoCuidado;
	private String ciap;
	private String cid10;
	private String cnsCidadao;
	private String cpfCidadao;
	private Long sexoCidadao;
	private Date dataNascimentoCidadao;
	private String uuidFichaOrigem;
	private Integer tpDadoTranspFichaOrigem;
	private CuidadoCompartilhadoLotacaoTransport solicitante;
	private CuidadoCompartilhadoLotacaoTransport executante;
	private String uuidEvolucao;
	private Date dataEvolucao;
	private Date dataEvolucaoAnterior;
	private Long condutaEvolucao;
	private Long coSequencialEvolucao;
	private Integer prioridadeCuidado;
	private Integer reclassificacaoPrioridadeCuidado;
	private CuidadoCompartilhadoLotacaoTransport lotacaoEvolucao;
}
