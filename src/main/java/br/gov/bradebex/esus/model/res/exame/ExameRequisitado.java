/*
 * Maps one requested exam and links it to the procedure, the record, the requesting and result
 * attendances, the request form and a result detail. It also holds request, performed and result
 * dates and the result text. All six ManyToOne links load eagerly by JPA default, so reading one
 * exam loads each referenced row.
 */
package br.gov.bradebex.esus.model.res.exame;

import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.Prontuario;
import br.ufsc.bridge.pec.model.procedimento.Procedimento;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * An exam requested in one professional attendance, whose result may be recorded in another.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_exame_requisitado")
public class ExameRequisitado {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_exame_requisitado")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_proced")
	private Procedimento procedimento;

	@ManyToOne
	@JoinColumn(name = "co_prontuario")
	private Prontuario prontuario;

	/**
	 * Two independent links to AtendimentoProfissional on separate columns, so they can name the
	 * same attendance or different ones.
	 */
	@ManyToOne
	@JoinColumn(name = "co_atend_prof_solicitacao")
	private AtendimentoProfissional atendimentoProfissionalSolicitacao;

	@ManyToOne
	@JoinColumn(name = "co_atend_prof_resultado")
	private AtendimentoProfissional atendimentoProfissionalResultado;

	@ManyToOne
	@JoinColumn(name = "co_requisicao_exame")
	private RequisicaoExame requisicaoExame;

	@ManyToOne
	@JoinColumn(name = "co_proced_exame_detalhe")
	private ProcedimentoExameDetalheEspecifico procedimentoExameDetalheEspecifico;

	/**
	 * DATE keeps only the day for all three dates, so any time of day on the Date is dropped on
	 * write.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "dt_solicitacao")
	private Date dataSolicitacao;

	@Temporal(TemporalType.DATE)
	@Column(name = "dt_realizacao")
	private Date dataRealizacao;

	@Temporal(TemporalType.DATE)
	@Column(name = "dt_resultado")
	private Date dataResultado;

	/**
	 * Free text; the mapping imposes no unit or format on it.
	 */
	@Column(name = "ds_resultado")
	private String resultado;
}
