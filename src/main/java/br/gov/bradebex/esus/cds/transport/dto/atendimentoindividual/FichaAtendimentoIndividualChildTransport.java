/*
 * Carries what was recorded for one citizen in an individual attendance: identification,
 * measurements, problems, exams, prescriptions, referrals and conduct codes. Coded answers are
 * nullable Long or Integer fields and multi-choice answers are lists, so null means the answer was
 * never set. problemasCondicoes is the only list that starts empty; the others stay null until
 * they are set.
 */
package br.gov.bradebex.esus.cds.transport.dto.atendimentoindividual;

import br.gov.bradebex.esus.cds.transport.dto.common.EncaminhamentoExternoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.IvcfTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.LotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicamentoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicoesTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.OutrosSiaTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ProblemaCondicaoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ResultadosExameTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.SolicitacaoOciTransport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One attendance of an individual attendance form.
 */
@Getter
@Setter
public class FichaAtendimentoIndividualChildTransport {

	private String cns;
	private String cpfCidadao;
	private Long sexo;
	private Date dataNascimento;
	private Long localDeAtendimento;
	private Long turno;
	private Long tipoAtendimento;
	private Long tipoParticipacaoCidadao;
	private Long tipoParticipacaoProfissionalConvidado;
	private MedicoesTransport medicoes;
	private Boolean vacinaEmDia;
	/**
	 * Starts as an empty list, so callers can add problems without a null check. A by-property
	 * copy that finds no set value leaves this list in place.
	 */
	private List<ProblemaCondicaoTransport> problemasCondicoes = new ArrayList<>();
	private Long aleitamentoMaterno;
	private List<OutrosSiaTransport> exame;
	private List<SolicitacaoOciTransport> solicitacoesOci;
	private Long racionalidadeSaude;
	private Date dumDaGestante;
	private Integer nuGestasPrevias;
	private Integer nuPartos;
	private Integer idadeGestacional;
	private Boolean stGravidezPlanejada;
	private List<MedicamentoTransport> medicamentos;
	private List<EncaminhamentoExternoTransport> encaminhamentos;
	private List<Long> condutas;
	private List<ResultadosExameTransport> resultadosExames;
	/**
	 * Holds the start and end of the attendance. Through ThriftPropertyConverter each one travels
	 * as epoch milliseconds, so a Date one second after the epoch becomes 1000.
	 */
	private Date dataHoraInicialAtendimento;
	private Date dataHoraFinalAtendimento;
	private String uuidRnds;
	private Boolean ficouEmObservacao;
	private LotacaoHeaderTransport finalizadorObservacao;
	private IvcfTransport ivcf;
	private Boolean mchatPreenchido;
}
