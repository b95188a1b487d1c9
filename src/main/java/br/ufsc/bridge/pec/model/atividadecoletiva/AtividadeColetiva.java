/*
 * JPA entity for one group activity: its date, shift, kind, participant count, responsible
 * lotação, place and PSE flags. The join entities in this package point back to it through
 * co_atividade_coletiva, while this class holds no collections of them.
 */
package br.ufsc.bridge.pec.model.atividadecoletiva;

import br.ufsc.bridge.pec.model.inep.Inep;
import br.ufsc.bridge.pec.model.lotacao.Lotacao;
import br.ufsc.bridge.pec.model.procedimento.Procedimento;
import br.ufsc.bridge.pec.model.unidadesaude.UnidadeSaude;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A group activity (meeting, health education...) led by one lotação.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atividade_coletiva")
public class AtividadeColetiva {

	/**
	 * Generated by the database identity column, so it stays null until the entity is persisted
	 * and flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_atividade_coletiva")
	private Long id;

	/**
	 * A separate unique code column, kept apart from the generated id.
	 */
	@Column(name = "co_unico_atividade_coletiva")
	private String uuid;

	@ManyToOne
	@JoinColumn(name = "co_turno")
	private Turno turno;

	@ManyToOne
	@JoinColumn(name = "tp_atividade_coletiva")
	private TipoAtividadeColetiva tipoAtividade;

	@Column(name = "nu_participantes")
	private Integer numeroParticipantes;

	@Column(name = "dt_atividade")
	private LocalDate dataAtividade;

	@ManyToOne
	@JoinColumn(name = "co_lotacao_responsavel")
	private Lotacao lotacaoResponsavel;

	/**
	 * The place can be given three ways: a health unit, an INEP school, or the free text in
	 * outraLocalidade. The mapping does not force exactly one of them.
	 */
	@ManyToOne
	@JoinColumn(name = "co_unidade_saude_local")
	private UnidadeSaude unidadeSaudeLocalAtividade;

	@ManyToOne
	@JoinColumn(name = "co_inep_local")
	private Inep inepLocalAtividade;

	@Column(name = "ds_outra_localidade")
	private String outraLocalidade;

	/**
	 * Two independent nullable flags, which may both be true.
	 */
	@Column(name = "st_pse_educacao")
	private Boolean atividadeEducacaoPse;

	@Column(name = "st_pse_saude")
	private Boolean atividadeSaudePse;

	/**
	 * A single procedure reference for the whole activity.
	 */
	@ManyToOne
	@JoinColumn(name = "co_proced")
	private Procedimento procedimento;
}
