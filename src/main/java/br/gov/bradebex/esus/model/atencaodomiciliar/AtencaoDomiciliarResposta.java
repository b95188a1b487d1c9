/*
 * Records which condition question was answered for a home-care attendance.
 */
package br.gov.bradebex.esus.model.atencaodomiciliar;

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
 * A condition question answered in a home-care attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_ad_resposta")
public class AtencaoDomiciliarResposta {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_ad_resposta")
	private Long id;

	/**
	 * Holds the question's shared key, not a version id.
	 */
	@Column(name = "co_unico_ad_questao")
	private Long coUnicoAdQuestao;

	/**
	 * This side writes co_atend_prof_ad. The questoesAD list of
	 * AtendimentoProfissionalAtencaoDomiciliar only reads it.
	 */
	@ManyToOne
	@JoinColumn(name = "co_atend_prof_ad")
	private AtendimentoProfissionalAtencaoDomiciliar atendimentoProfissionalAD;
}
