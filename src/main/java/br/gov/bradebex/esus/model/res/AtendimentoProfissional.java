/*
 * Maps one professional's attendance to the attendance it belongs to, the professional's
 * assignment and the lookup tables that classify it. It also holds the measurements, problems,
 * procedures, referrals, exam results and conducts made in it. Some collections are written from
 * this side through join columns, while others are owned by the child entity.
 */
package br.gov.bradebex.esus.model.res;

import br.gov.bradebex.esus.model.res.exame.ExameRequisitado;
import br.ufsc.bridge.pec.model.estagio.Estagio;
import br.ufsc.bridge.pec.model.lotacao.Lotacao;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * One professional's part in an attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend_prof")
public class AtendimentoProfissional {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_atend_prof")
	private Long id;

	/**
	 * A string unique code, kept apart from the generated id. The version and revision numbers are
	 * stored next to it.
	 */
	@Column(name = "co_unico_atend_prof")
	private String uuid;

	@Column(name = "nu_versao")
	private Long versao;

	@Column(name = "nu_revisao")
	private Integer revisao;

	@Column(name = "st_cancelado")
	private Boolean stCancelado;

	@Column(name = "st_atend_enviado")
	private Boolean atendimentoEnviado;

	@ManyToOne
	@JoinColumn(name = "co_atend")
	private Atendimento atendimento;

	/**
	 * Column tp_atend_prof holds the ids of TipoAtendimentoProfissionalEnum, which are its
	 * position plus one, so 7 is VACINACAO.
	 */
	@ManyToOne
	@JoinColumn(name = "tp_atend_prof")
	private TipoAtendimentoProfissional tipoAtendimentoProfissional;

	@ManyToOne
	@JoinColumn(name = "co_status_atend_prof")
	private StatusAtendimentoProfissional statusAtendimentoProfissional;

	@ManyToOne
	@JoinColumn(name = "co_lotacao")
	private Lotacao lotacao;

	/**
	 * A read-only copy of co_lotacao. It changes only through lotacao.
	 */
	@Column(name = "co_lotacao", insertable = false, updatable = false)
	private Long lotacaoId;

	/**
	 * A second assignment in its own column, separate from the owning professional's lotacao.
	 */
	@ManyToOne
	@JoinColumn(name = "co_lotacao_atend_compartilhado")
	private Lotacao lotacaoAtendimentoCompartilhado;

	@ManyToOne
	@JoinColumn(name = "co_marcador_consumo_alimentar")
	private MarcadorConsumoAlimentar marcadorConsumoAlimentar;

	@ManyToOne
	@JoinColumn(name = "tp_atend")
	private TipoAtendimento tipoAtendimento;

	/**
	 * The citizen and the invited professional each point to the participation lookup through
	 * their own column.
	 */
	@ManyToOne
	@JoinColumn(name = "tp_participacao_cidadao")
	private TipoParticipacaoAtendimento tipoParticipacaoCidadao;

	@ManyToOne
	@JoinColumn(name = "tp_participacao_prof_convidado")
	private TipoParticipacaoAtendimento tipoParticipacaoProfissionalConvidado;

	@ManyToOne
	@JoinColumn(name = "co_racionalidade_saude")
	private RacionalidadeSaude racionalidadeSaude;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "dt_inicio")
	private Date dataHorarioInicio;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "dt_fim")
	private Date dataHorarioFim;

	@Column(name = "st_registro_historico")
	private Boolean stRegistroHistorico;

	/**
	 * Unidirectional. This list writes co_atend_prof on the measurement rows.
	 */
	@OneToMany
	@JoinColumn(name = "co_atend_prof")
	private List<Medicao> medicoes;

	/**
	 * The inverse side. The link is written by ProblemaEvolucao.atendimentoProfissional, not by
	 * this list.
	 */
	@OneToMany(mappedBy = "atendimentoProfissional")
	private List<ProblemaEvolucao> problemaEvolucoes;

	@OneToMany
	@JoinColumn(name = "co_atend_prof")
	private List<AtendimentoProcedimento> procedimentos;

	@OneToMany
	@JoinColumn(name = "co_atend_prof")
	private List<Encaminhamento> encaminhamentos;

	/**
	 * Lists exams whose result was recorded in this attendance, owned by
	 * ExameRequisitado.atendimentoProfissionalResultado.
	 */
	@OneToMany(mappedBy = "atendimentoProfissionalResultado")
	private List<ExameRequisitado> examesResultados;

	/**
	 * Stored in the tb_atend_prof_conduta join table. Because this is a Set, a conduct appears at
	 * most once per attendance.
	 */
	@ManyToMany
	@JoinTable(name = "tb_atend_prof_conduta", joinColumns = @JoinColumn(name = "co_atend_prof"), inverseJoinColumns = @JoinColumn(name = "co_cds_conduta"))
	private Set<CdsConduta> conduta;

	@ManyToOne
	@JoinColumn(name = "co_estagio")
	private Estagio estagio;
}
