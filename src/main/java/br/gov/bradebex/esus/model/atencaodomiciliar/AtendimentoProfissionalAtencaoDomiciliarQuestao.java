/*
 * Maps one condition question answered in an eligibility assessment, with its status and present
 * state.
 */
package br.gov.bradebex.esus.model.atencaodomiciliar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A condition question of an eligibility assessment (status 1 = active).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend_prof_ad_questao")
public class AtendimentoProfissionalAtencaoDomiciliarQuestao {

	/**
	 * Has no link back to the assessment. Its co_atend_prof_ad column is filled through
	 * AtendimentoProfissionalAtencaoDomiciliar.questoesElegibilidade.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_atend_prof_ad_questao")
	private Long id;

	@Column(name = "co_status")
	private Long status;

	@Column(name = "co_situacao_presente")
	private Long situacaoPresente;
}
