/*
 * JPA entity recording one participant's presence in a group activity, together with body
 * measurements and three outcome flags.
 */
package br.ufsc.bridge.pec.model.atividadecoletiva;

import br.ufsc.bridge.pec.model.cidadao.Cidadao;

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
 * A participant of a group activity: a registered citizen or an ad-hoc one.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_ativ_col_participante")
public class AtividadeColetivaRegistroParticipante {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_ativ_col_participante")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_atividade_coletiva")
	private AtividadeColetiva atividadeColetiva;

	/**
	 * Either cidadao or cidadaoParticipante identifies the person. The mapping does not enforce
	 * that exactly one of them is set.
	 */
	@ManyToOne
	@JoinColumn(name = "co_cidadao")
	private Cidadao cidadao;

	@ManyToOne
	@JoinColumn(name = "co_ativ_col_cidadao_participante")
	private AtividadeColetivaCidadaoParticipante cidadaoParticipante;

	/**
	 * Wrapper types, so a measurement can be absent as null.
	 */
	@Column(name = "nu_peso")
	private Double peso;

	@Column(name = "nu_altura")
	private Double altura;

	/**
	 * Three independent Boolean flags, each of which may also be null.
	 */
	@Column(name = "st_avaliacao_alterada")
	private Boolean stAvaliacaoAlterada;

	@Column(name = "st_cessou_habito_fumar")
	private Boolean stCessouHabitoFumar;

	@Column(name = "st_abandonou_grupo")
	private Boolean stAbandonouGrupo;
}
