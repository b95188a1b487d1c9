package br.gov.bradebex.esus.cds.v600.transport.dto.cuidadocompartilhado;

import br.gov.bradebex.esus.cds.transport.dto.cuidadocompartilhado.CuidadoCompartilhadoLotacaoTransport;
import br.ufsc.bridge.metafy.Metafy;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One evolution of a shared care in the layout 5.1.4 to 6.0.0.
 */
@Getter
@Setter
@Metafy
public class V600CuidadoCompartilhadoTransport {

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
